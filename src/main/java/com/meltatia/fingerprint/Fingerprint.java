package com.meltatia.fingerprint;

import android.graphics.Bitmap;

/**
 * A captured fingerprint: its feature (template) bytes, its image and its WSQ image bytes.
 */
public class Fingerprint {
    /**
     * Any field may stay null: the example's second finger has a feature but no image.
     */
    private byte[] feature;
    private Bitmap image;
    private byte[] wsqImage;

    public byte[] getFeature() {
        return feature;
    }

    public void setFeature(byte[] feature) {
        this.feature = feature;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public byte[] getWsqImage() {
        return wsqImage;
    }

    public void setWsqImage(byte[] wsqImage) {
        this.wsqImage = wsqImage;
    }
}
