/*
 * Holds one picture record: its row id, the related ItemObject, its description text and its image
 * file name; PictureFragment.newInstance reads the image, description and row id.
 */
package com.minotor.birdsillustration;

public class PictureObject {

    private long rowId;
    private ItemObject itemObject;
    private String description;
    private String image;


    public PictureObject(long rowId,
                         ItemObject itemObject,
                         String description,
                         String image) {
        this.rowId = rowId;
        this.itemObject = itemObject;
        this.description = description;
        this.image = image;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }


    public ItemObject getItemObject() {
        return itemObject;
    }

    public void setItemObject(ItemObject itemObject) {
        this.itemObject = itemObject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }


    @Override
    public String toString() {
        // Returns the related item's name, so itemObject must be set or this throws a
        // NullPointerException.
        return getItemObject().getName();
    }

}
