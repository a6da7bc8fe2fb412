/*
 * Small replacement for the Android Image Cropper library (not served here): it lets the user pick
 * an image and hands back the picked image's Uri as the result, without cropping. Only the members
 * that the app calls.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON
    }
}
