/*
 * Stand-in for com.futuremind.recyclerviewfastscroll.SectionTitleProvider, written for this
 * project's build: an adapter that implements it names the section of a position, which
 * FastScroller shows in its bubble while the handle is dragged.
 */
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {

    String getSectionTitle(int position);
}
