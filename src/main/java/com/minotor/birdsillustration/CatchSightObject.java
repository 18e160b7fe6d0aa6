package com.minotor.birdsillustration;

/**
 * One catchSightTable row with the item it belongs to: when and where the item was seen, its
 * description, and its image file name inside the app's CatchSight directory (null when the
 * sighting was logged by date and time only).
 */
public class CatchSightObject {

    private long rowId;
    private ItemObject itemObject;
    private String dateTime;
    private double lat;
    private double lng;
    private double ele;
    private String description;
    private String image;


    public CatchSightObject(long rowId,
                            ItemObject itemObject,
                            String dateTime,
                            double lat,
                            double lng,
                            double ele,
                            String description,
                            String image) {
        this.rowId = rowId;
        this.itemObject = itemObject;
        this.dateTime = dateTime;
        this.lat = lat;
        this.lng = lng;
        this.ele = ele;
        this.description = description;
        this.image = image;
    }

    public long getRowId() {
        return rowId;
    }

    public ItemObject getItemObject() {
        return itemObject;
    }

    public String getDateTime() {
        return dateTime;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getEle() {
        return ele;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

}
