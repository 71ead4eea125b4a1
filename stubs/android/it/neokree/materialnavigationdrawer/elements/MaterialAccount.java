// Stand-in for the material navigation drawer library's MaterialAccount: the drawer header's user.
package it.neokree.materialnavigationdrawer.elements;

import android.graphics.drawable.Drawable;

public class MaterialAccount {
    private String title, subTitle;
    private Drawable photo;

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        title = name;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String email) {
        subTitle = email;
    }

    public Drawable getPhoto() {
        return photo;
    }

    public void setPhoto(Drawable photo) {
        this.photo = photo;
    }
}
