// Stand-in for me.yokeyword.fragmentation.anim.FragmentAnimator (page navigation library, not served).
// Pages switch without animation here, so an animator carries no settings.
package me.yokeyword.fragmentation.anim;

/**
 * The library class holds four animation ids; this one none.
 */
public class FragmentAnimator {
}
