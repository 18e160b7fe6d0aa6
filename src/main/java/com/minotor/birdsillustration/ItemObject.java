/*
 * Holds one catalogue item: its database row id, name, alias, description, an image string and
 * thirteen boolean flags. ItemFragment copies the row id, name, alias, description, image and
 * cover-photo flag into its arguments, and picks an icon from the category flags. Each field has a
 * plain getter and setter, and toString returns the name, so any list that shows items through
 * toString shows their names.
 */
package com.minotor.birdsillustration;

public class ItemObject {

    /**
     * Row key used by ItemFragment both to fetch the cover photo and to update the description.
     */
    private long rowId;
    private String name;
    private String alias;
    private boolean caughtSight;
    private boolean isWaterBirds;
    private boolean isLandBirds;
    private boolean isEndemicSubspecies;
    private boolean isCommon;
    private boolean isShrub;
    private boolean isVine;
    private boolean isHerb;
    private boolean isEndemicSpecies;
    private boolean isEdible;
    private boolean isFavorite;
    private boolean isRecognizable;
    /**
     * Decides whether ItemFragment queries the images database or hides the photo view.
     */
    private boolean hasCoverPhoto;
    private String description;
    /**
     * Passed to ItemFragment under its image-file-name argument key.
     */
    private String image;

    /**
     * Thirteen of the eighteen positional parameters are booleans, so swapping two of them still
     * compiles; callers must match this exact order.
     */
    public ItemObject(long rowId,
                      String name,
                      String alias,
                      boolean caughtSight,
                      boolean isWaterBirds,
                      boolean isLandBirds,
                      boolean isEndemicSubspecies,
                      boolean isCommon,
                      boolean isShrub,
                      boolean isVine,
                      boolean isHerb,
                      boolean isEndemicSpecies,
                      boolean isEdible,
                      boolean isFavorite,
                      boolean isRecognizable,
                      boolean hasCoverPhoto,
                      String description,
                      String image) {

        this.rowId = rowId;
        this.name = name;
        this.alias = alias;
        this.caughtSight = caughtSight;
        this.isWaterBirds = isWaterBirds;
        this.isLandBirds = isLandBirds;
        this.isEndemicSubspecies = isEndemicSubspecies;
        this.isCommon = isCommon;
        this.isShrub = isShrub;
        this.isVine = isVine;
        this.isHerb = isHerb;
        this.isEndemicSpecies = isEndemicSpecies;
        this.isEdible = isEdible;
        this.isFavorite = isFavorite;
        this.isRecognizable = isRecognizable;
        this.hasCoverPhoto = hasCoverPhoto;
        this.description = description;
        this.image = image;
    }

    public boolean isCaughtSight() {
        return caughtSight;
    }

    public void setCaughtSight(boolean caughtSight) {
        this.caughtSight = caughtSight;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isWaterBirds() {
        return isWaterBirds;
    }

    public void setWaterBirds(boolean waterBirds) {
        isWaterBirds = waterBirds;
    }

    public boolean isLandBirds() {
        return isLandBirds;
    }

    public void setLandBirds(boolean landBirds) {
        isLandBirds = landBirds;
    }

    public boolean isEndemicSubspecies() {
        return isEndemicSubspecies;
    }

    public void setEndemicSubspecies(boolean endemicSubspecies) {
        isEndemicSubspecies = endemicSubspecies;
    }

    public boolean isCommon() {
        return isCommon;
    }

    public void setCommon(boolean common) {
        isCommon = common;
    }

    public boolean isShrub() {
        return isShrub;
    }

    public void setShrub(boolean shrub) {
        isShrub = shrub;
    }

    public boolean isVine() {
        return isVine;
    }

    public void setVine(boolean vine) {
        isVine = vine;
    }

    public boolean isHerb() {
        return isHerb;
    }

    public void setHerb(boolean herb) {
        isHerb = herb;
    }

    public boolean isEndemicSpecies() {
        return isEndemicSpecies;
    }

    public void setEndemicSpecies(boolean endemicSpecies) {
        isEndemicSpecies = endemicSpecies;
    }

    public boolean isEdible() {
        return isEdible;
    }

    public void setEdible(boolean edible) {
        isEdible = edible;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isRecognizable() {
        return isRecognizable;
    }

    public void setRecognizable(boolean recognizable) {
        isRecognizable = recognizable;
    }

    public boolean isHasCoverPhoto() {
        return hasCoverPhoto;
    }

    public void setHasCoverPhoto(boolean hasCoverPhoto) {
        this.hasCoverPhoto = hasCoverPhoto;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Saving in ItemFragment writes to the database and to the fragment's own field, not through
     * this setter, so an existing ItemObject keeps the text it was built with.
     */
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
        // Returns null when the name is null, instead of the string "null".
        return getName();
    }
}
