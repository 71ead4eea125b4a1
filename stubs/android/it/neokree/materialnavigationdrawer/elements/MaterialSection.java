// Stand-in for the material navigation drawer library's MaterialSection: a drawer row's data.
package it.neokree.materialnavigationdrawer.elements;

import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

public class MaterialSection {
    private final String title;
    private final int icon;
    private final Object fragment;
    private final MaterialSectionListener listener;

    /** Either fragment (shown when the row is tapped) or listener (called instead) is set. */
    public MaterialSection(String title, int iconRes, Object fragment, MaterialSectionListener listener) {
        this.title = title;
        this.icon = iconRes;
        this.fragment = fragment;
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public Object getTargetFragment() {
        return fragment;
    }

    public MaterialSectionListener getTargetListener() {
        return listener;
    }
}
