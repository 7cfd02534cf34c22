/*
 * Wraps one image reference string with an int tag, one of the three type constants, saying how
 * the string should be read. Instances are immutable and Serializable, and getImageSourceList tags
 * a whole list of strings with one shared type.
 */
package com.alnoro.caraffinity.ui;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageSource implements Serializable {

    private final String sourceString;
    private final int sourceStringType;

    public static final int URL_TYPE      = 0;
    public static final int URI_PATH_TYPE = 1;
    public static final int DRAWABLE_ID_TYPE = 2;

    public ImageSource(String sourceString, int sourceStringType) {
        this.sourceString = sourceString;
        this.sourceStringType = sourceStringType;
    }

    public String getSourceString() {
        return sourceString;
    }


    public int getSourceStringType() {
        return sourceStringType;
    }

    public static List<ImageSource> getImageSourceList(List<String> imageSources, int imageSourcesType) {
        List<ImageSource> imageSourceList = new ArrayList<ImageSource>();
        for (String s : imageSources) {
            imageSourceList.add(new ImageSource(s, imageSourcesType));
        }
        return imageSourceList;
    }

    public String getFileName() {
        if (sourceStringType == URI_PATH_TYPE) {
            return Uri.parse(sourceString).getLastPathSegment();
        } else {
            return null;
        }
    }
}
