// Stand-in for com.lling.photopicker.Application (photo picker library, not served): the
// application base class the app extends; the picker needs nothing from it.
package com.lling.photopicker;

public class Application extends android.app.Application {
}
