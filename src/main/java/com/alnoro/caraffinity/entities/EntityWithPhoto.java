/*
 * Lets list code read an entity's photo URLs by size and store the one picked for a list row.
 */
package com.alnoro.caraffinity.entities;

public interface EntityWithPhoto {
    public String getPhotoBig();
    public String getPhotoArticle();
    public String getPhotoMedium();
    public String getPhotoSmall();
    public String getPhotoThumb();

    public void setPhotoAndroidListRow(String photoUrl);
    public String getPhotoAndroidListRow();

}
