/*
 * Builds WeChat Open SDK share requests from an XDWXShareObject and sends them through the API
 * object returned by WXAPIHelper.getWxApi(). shareToWX turns a string map into that object, with a
 * scene and a numeric type, and passes it to share(). share() checks that XDCore is initialised,
 * then runs one builder per content type on a new thread. Each builder fills a WXMediaMessage,
 * attaches a JPEG thumbnail from bmpToByteArray when one is given, tags the request with a
 * transaction id and sends it. The static callback is called here only through onWXShareFailed,
 * when building a request throws IOException.
 */
package com.xd.xdsdk.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.xdsdk.XDCore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public class XDWXShare {
    private static final String TAG = XDWXShare.class.getSimpleName();

    /**
     * One listener for the whole process: a later setWXShareCallBack replaces the earlier one, and
     * the worker thread reads it only when a failure happens.
     */
    private static XDWXShareCallback xdwxShareCallback;

    public interface XDWXShareCallback{
        void onWXShareSucceed();
        void onWXShareFailed(String error);
    }

    @Deprecated
    public static void setWXShareCallBack(XDWXShareCallback callBack){
        xdwxShareCallback = callBack;
    }

    @Deprecated
    public static XDWXShareCallback getWXShareCallback(){
        return xdwxShareCallback;
    }

    @Deprecated
    public static void share(final XDWXShareObject wxShareContent){
        // The check runs on the caller's thread before any thread starts; when it fails, only a
        // log line is written and the callback is not called.
        if (!XDCore.isInited()){
            Log.e(TAG,"SDK should be inited first");return;
        }
        // A new thread is started for every call, so reading files and JPEG compression run off
        // the caller's thread, and share() returns before the request is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null content object ends the thread without sending anything or calling the
                // callback.
                if(wxShareContent != null){
                    try {
                        // share types: 0 text, 1 image, 2 music, 3 video, 4 web page
                        switch (wxShareContent.getType()) {
                            case 4:
                                shareWeb(wxShareContent);
                                break;
                            case 0:
                                shareText(wxShareContent);
                                break;
                            case 1:
                                shareImage(wxShareContent);
                                break;
                            case 2:
                                shareMusic(wxShareContent);
                                break;
                            case 3:
                                shareVideo(wxShareContent);
                                break;
                            // Any other type value sends nothing and reports nothing.
                            default:
                                break;
                        }
                    } catch (IOException e){
                        e.printStackTrace();
                        // Only an IOException reaches the callback, for example a thumbnail path
                        // that cannot be opened or decoded.
                        if(xdwxShareCallback != null){
                            xdwxShareCallback.onWXShareFailed(e.toString());
                        }
                    }
                }
            }
        }).start();
    }

    @Deprecated
    private static void shareText(XDWXShareObject wxShareContent){
        // Text shares carry no thumbnail; only the text, title, description and scene are copied.
        WXTextObject textObj = new WXTextObject();
        textObj.text = wxShareContent.getText();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = wxShareContent.getScene();
        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareImage(final XDWXShareObject wxShareContent) throws IOException {
        WXImageObject imgObj = null;
        // In-memory image data wins over a path; an empty path counts as no path, so imgObj stays
        // null.
        if (wxShareContent.getImageData() != null) {
            imgObj = new WXImageObject(wxShareContent.getImageData());
        }else if( wxShareContent.getImagePath() != null && ! wxShareContent.getImagePath().equals("")){
            imgObj = new WXImageObject();
            imgObj.setImagePath(wxShareContent.getImagePath());
        }

        byte[] thumb = null;
        // A thumbnail bitmap supplied by the caller is not recycled (false), because the caller
        // still owns it; a bitmap decoded here from a path is recycled (true) once it is
        // compressed.
        if(wxShareContent.getThumbData() != null)
            thumb = bmpToByteArray(wxShareContent.getThumbData(), false);
        else if(wxShareContent.getThumbPath() != null && ! wxShareContent.getThumbPath().equals(""))
            thumb = bmpToByteArray(wxShareContent.getThumbPath(), true);
        // With no image data and no path, nothing is sent and no callback fires, even if a
        // thumbnail was decoded above.
        if(imgObj != null)
            shareImage(imgObj,thumb,wxShareContent);
    }

    @Deprecated
    private static void shareImage(WXImageObject imgObj,byte[] thumb,final XDWXShareObject wxShareContent){
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        // Without a thumbnail, msg.thumbData keeps whatever WXMediaMessage sets by default.
        if(thumb != null)
            msg.thumbData = thumb;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = wxShareContent.getScene();
        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareMusic(final XDWXShareObject wxShareContent) throws IOException {
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = wxShareContent.getMusicUrl();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        // Same thumbnail order as for images: the bitmap first, then a non-empty path; with
        // neither, no thumbnail is set.
        if(wxShareContent.getThumbData() != null){

            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(),false);
        }else if(wxShareContent.getThumbPath() != null && ! wxShareContent.getThumbPath().equals("")){
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(),true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("music");
        req.message = msg;
        req.scene = wxShareContent.getScene();
        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareVideo(final XDWXShareObject wxShareContent) throws IOException {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl =wxShareContent.getVideoUrl();
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        if(wxShareContent.getThumbData() != null){
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(),false);
        }else if(wxShareContent.getThumbPath() != null && ! wxShareContent.getThumbPath().equals("")){
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(),true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = wxShareContent.getScene();
        WXAPIHelper.getWxApi().sendReq(req);

    }

    @Deprecated
    private static void shareWeb(final XDWXShareObject wxShareContent) throws IOException {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = wxShareContent.getWebPageUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        if(wxShareContent.getThumbData() != null){
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(),false);
        }else if(wxShareContent.getThumbPath() != null && ! wxShareContent.getThumbPath().equals("")){
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(),true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = wxShareContent.getScene();
        WXAPIHelper.getWxApi().sendReq(req);
    }

    private static String buildTransaction(final String type) {
        // The id is the type prefix followed by the current milliseconds, e.g. "music" at 12345 ms
        // gives "music12345"; a null type gives just "12345". Two requests of the same type in the
        // same millisecond get the same id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * The stream is closed only when decodeStream returns normally. A file that does not decode to
     * an image throws IOException, which share() reports as a failure.
     */
    private static byte[] bmpToByteArray(final String bmpPath, final boolean needRecycle) throws IOException {
        FileInputStream fis  = new FileInputStream(bmpPath);
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        fis.close();
        if (bitmap == null) {
            throw new IOException("Cannot decode thumbnail " + bmpPath);
        }
        return bmpToByteArray(bitmap, needRecycle);
    }

    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality 100 keeps full JPEG quality, so the byte count is not reduced here.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        // Recycling happens after compress, because the JPEG bytes are already in output and the
        // bitmap is no longer needed.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        // Closing a ByteArrayOutputStream has no effect; the bytes were already copied out above.
        output.close();

        return result;
    }

    public static void shareToWX(Map<String, String> param){
        XDWXShareObject wxShareContent = new XDWXShareObject();
        wxShareContent.setTitle(param.get("title"));
        wxShareContent.setDescription(param.get("description"));
        wxShareContent.setThumb(param.get("thumbPath"));
        // Scene strings other than SESSION, TIMELINE and FAVOURITE leave the scene unset on the
        // object.
        if(param.get("scene").equals("SESSION")){
            wxShareContent.setScene(SendMessageToWX.Req.WXSceneSession);
        }else if(param.get("scene").equals("TIMELINE")){
            wxShareContent.setScene(SendMessageToWX.Req.WXSceneTimeline);
        }else if(param.get("scene").equals("FAVOURITE")){
            wxShareContent.setScene(SendMessageToWX.Req.WXSceneFavorite);
        }

        // The numbers set below are the same ones share() switches on; a shareType matching none
        // of these five strings leaves the type unset before share() is called.
        if(param.get("shareType").equals("TEXT")){
            wxShareContent.setText(param.get("text"));
            wxShareContent.setType(0);
        }else if(param.get("shareType").equals("IMAGE")){
            wxShareContent.setImage(param.get("imageUrl"));
            wxShareContent.setType(1);
        }else if(param.get("shareType").equals("MUSIC")){
            wxShareContent.setMusicUrl(param.get("musicUrl"));
            wxShareContent.setType(2);
        }else if(param.get("shareType").equals("VIDEO")){
            wxShareContent.setVideoUrl(param.get("videoUrl"));
            wxShareContent.setType(3);
        }else if(param.get("shareType").equals("WEB")){
            wxShareContent.setWebPageUrl(param.get("webpageUrl"));
            wxShareContent.setType(4);
        }
        // This returns at once; the request is built and sent on share()'s worker thread.
        XDWXShare.share(wxShareContent);
    }

}
