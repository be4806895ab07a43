// Stand-in for me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator (page navigation library, not served).
package me.yokeyword.fragmentation.anim;

/**
 * Empty here; the library sets horizontal slide animations.
 */
public class DefaultHorizontalAnimator extends FragmentAnimator {
}
