/*
 * A mutable bean with no checks: every field starts at 0 or null until set. The image and the
 * thumbnail each have two setters, one taking a file path and one a Bitmap, and they write
 * separate fields. Setting one form therefore neither clears nor replaces the other, and both can
 * be set at once.
 */
package com.xd.xdsdk.share;

import android.graphics.Bitmap;

/**
 * What XDWXShare sends to WeChat: the type (0 text, 1 image, 2 music, 3 video, 4 web page), the
 * scene, the texts, and the image and thumbnail as a Bitmap or a file path.
 */
public class XDWXShareObject {
    private int type;
    private int scene;
    private String text;
    private String title;
    private String description;
    /**
     * Set only by setImage(Bitmap); getImageData stays null when just a path was given.
     */
    private Bitmap imageData;
    private String imagePath;
    private Bitmap thumbData;
    private String thumbPath;
    private String musicUrl;
    private String videoUrl;
    private String webPageUrl;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Bitmap getImageData() {
        return imageData;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Overloads setImage(Bitmap). A bare null argument matches both overloads and does not
     * compile, so a literal null needs a cast to String or Bitmap.
     */
    public void setImage(String path) {
        imagePath = path;
    }

    public void setImage(Bitmap bitmap) {
        imageData = bitmap;
    }

    public Bitmap getThumbData() {
        return thumbData;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    /**
     * Like setImage, this pairs with a Bitmap overload that writes thumbData, so thumbPath and
     * thumbData are independent.
     */
    public void setThumb(String path) {
        thumbPath = path;
    }

    public void setThumb(Bitmap bitmap) {
        thumbData = bitmap;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getWebPageUrl() {
        return webPageUrl;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }
}
