// Stand-in for the material navigation drawer library's MaterialSectionListener.
package it.neokree.materialnavigationdrawer.elements.listeners;

import it.neokree.materialnavigationdrawer.elements.MaterialSection;

public interface MaterialSectionListener {
    void onClick(MaterialSection section);
}
