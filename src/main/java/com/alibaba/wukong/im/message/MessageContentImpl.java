/*
 * Converts message content between objects and JSON text: fromString parses a string, takes the
 * content type from the "tp" key (or the caller's default when the key is absent) and hands the
 * object to the matching nested class's fromJSON. toString goes the other way, asking the object's
 * toJSON for its JSON form. The nested classes share the key constants and the mType field, and
 * MediaContentImpl adds the url and size carried by custom, link, file, audio and image content.
 * Any type without its own case is read as a multi-part message whose entries become link or
 * custom content. The base class has no JSON form of its own, so its toString returns null.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.protocol.media.MediaId;
import com.selrovel.protocol.media.MediaIdEncodingException;
import com.selrovel.protocol.media.MediaIdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base instance also stands for unparseable input: fromString returns a bare instance of type
 * -1 for empty or invalid JSON.
 */
public class MessageContentImpl implements MessageContent {

    /**
     * Keys of the JSON form read and written by the nested classes. KEY_LNK_EXT and KEY_RAW_EXT
     * are both "ext", so link and custom content keep their extension map under the same key.
     */
    private static final String KEY_AUD_DURATION = "duration";
    private static final String KEY_AUD_VOLUMNS = "volumns";
    private static final String KEY_CONTENT_TYPE = "tp";
    private static final String KEY_FILE_NAME = "fileName";
    private static final String KEY_FILE_TYPE = "fileType";
    private static final String KEY_IMG_ORIENTATION = "picOrientation";
    private static final String KEY_IMG_TYPE = "picType";
    private static final String KEY_LNK_EXT = "ext";
    private static final String KEY_LNK_PICURL = "picUrl";
    private static final String KEY_LNK_TITLE = "title";
    private static final String KEY_MULTI = "multi";
    private static final String KEY_RAW_CUSTOMTYPE = "customType";
    private static final String KEY_RAW_EXT = "ext";
    private static final String KEY_SIZE = "size";
    private static final String KEY_TXT = "txt";
    private static final String KEY_TXT_TEMPLATE_DATA = "tplData";
    private static final String KEY_TXT_TEMPLATE_ID = "tplId";
    private static final String KEY_URL = "url";

    private static final long serialVersionUID = -2563361937878511110L;

    /**
     * Type code written to the "tp" key by the toJSON methods that include it. parseFromJSON
     * dispatches on 1 text, 2 image, 3 audio, 4 file and 102 link.
     */
    protected int mType;

    public int type(){
        return mType;
    }

    public MessageContentImpl(int type){
        mType = type;
    }

    
    /**
     * Separator used to join volume levels into one string and to split them back.
     */
    private static final String SEP = ",";
    
    /**
     * Parses a comma-separated volume string, converting each piece with Utils.toInt, so "3,5,7"
     * becomes [3, 5, 7]. Null or empty input returns null rather than an empty list. Audio parsing
     * passes "" when the key is missing, because optString yields "" then, so it gets null here.
     */
    static List<Integer> getVolumnList(String volumns) {
        List<Integer> volumnList = null;
        if (!TextUtils.isEmpty(volumns)) {
            volumnList = new ArrayList<Integer>();
            String[] vs = volumns.split(SEP);
            for (String v : vs) {
                volumnList.add(Utils.toInt(v));
            }
        }
        return volumnList;
    }

    /**
     * Inverse of getVolumnList: [3, 5, 7] becomes "3,5,7" by writing the first level and then a
     * comma before each later one. A null or empty list gives "", which getVolumnList reads back
     * as null.
     */
    static String toVolumnString(List<Integer> volumns) {
        String result = "";
        if ((volumns != null) && !volumns.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(volumns.get(0));
            for (int i = 1, len = volumns.size(); i < len; i++) {
                sb.append(SEP);
                Integer level = volumns.get(i);
                sb.append(Utils.intValue(level));
            }
            result = sb.toString();
        }
        return result;
    }


    /**
     * Returns null when toJSON gives null, which happens for the base class and when a subclass
     * hits a JSONException while building its object.
     */
    @Override
    public String toString() {
        JSONObject obj = toJSON();
        return (obj == null) ? null : obj.toString();
    }

    /**
     * Hook that subclasses override to build their JSON form; the base returns null.
     */
    protected JSONObject toJSON(){return null;}

    /**
     * Entry point for parsing stored content. Empty input yields a bare instance of type -1.
     * Malformed JSON is logged and ends the same way, because the null JSONObject reaches
     * parseFromJSON. defaultType is used only when the JSON has no "tp" key.
     */
    public static MessageContentImpl fromString(int defaultType, String json) {
        if (TextUtils.isEmpty(json))
            return new MessageContentImpl(-1);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parseFromJSON(jsonObject, defaultType);
    }

    /**
     * Picks the subclass from "tp", or from defaultType when it is absent. For example,
     * {"tp":2,"url":"u"} becomes image content, and {"url":"u"} with defaultType 3 becomes audio
     * content. Image, audio, file and text toJSON do not write "tp", so their JSON comes back as
     * the same kind only when the caller passes that type as the default.
     */
    private static MessageContentImpl parseFromJSON(JSONObject obj, int defaultType) {
        if (obj == null)
            return new MessageContentImpl(-1);

        MessageContentImpl mc = null;
        int type = obj.optInt(KEY_CONTENT_TYPE, defaultType);
        switch (type) {
            case 2: // image
                mc = ImageContentImpl.fromJSON(obj);
                break;
            case 3: // audio
                mc = AudioContentImpl.fromJSON(obj);
                break;
                
            case 1: // text
                mc = TextContentImpl.fromJSON(obj);
                break;
                
            case 4: // file
                mc = FileContentImpl.fromJSON(obj);
                break;

            case 102: // link
                mc = LinkedContentImpl.fromJSON(obj);
                break;
                
            // Every other code, including -1, goes to the multi parser. That parser returns null
            // when there is no "multi" array, so the caller can receive null here.
            default:
                mc = MultiMessageContentImpl.fromJSON(obj);
                break;
        }
        return mc;
    }

    /**
     * Content of any kind described by a custom type code and a string map, plus the url and size
     * from MediaContentImpl.
     */
    public static class CustomMessageContentImpl extends MediaContentImpl implements CustomMessageContent{
        private static final long serialVersionUID = 1163152746027023042L;
        private int mCustomType;
        private Map<String, String> mExtension;
        
        public CustomMessageContentImpl(int type, int customType, String url, long size, Map<String, String> extension){
            super(type, url, size);
            mCustomType = customType;
            mExtension = extension;
        }
        
        @Override
        public int customType() {
            return mCustomType;
        }
        
        @Override
        public Map<String, String> extension() {
            return mExtension;
        }
        
        /**
         * Writes the type, url, size, custom type and the extension map turned into a string by
         * Utils.toJson. Any JSONException yields null.
         */
        @Override
        protected JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_CONTENT_TYPE, mType);
                jsonObject.put(KEY_URL, mUrl);
                jsonObject.put(KEY_SIZE, mSize);
                jsonObject.put(KEY_RAW_CUSTOMTYPE, mCustomType);
                jsonObject.put(KEY_RAW_EXT,Utils.toJson(mExtension));
            } catch (JSONException e) {
                jsonObject = null;
                e.printStackTrace();
            }
            return jsonObject;
        }
        
        /**
         * Restores each field written by toJSON. A missing "tp" or "customType" becomes 0, a
         * missing url becomes "" via optString, and the "ext" string goes back through
         * Utils.fromJson. Returns null only for null input.
         */
        private static CustomMessageContentImpl fromJSON(JSONObject obj) {
            CustomMessageContentImpl cc = null;
            if (obj != null) {
                int type = obj.optInt(KEY_CONTENT_TYPE);
                String url = obj.optString(KEY_URL);
                long size = obj.optLong(KEY_SIZE);
                int customType = obj.optInt(KEY_RAW_CUSTOMTYPE, 0);
                Map<String, String> extension = Utils.fromJson(obj.optString(KEY_RAW_EXT));
                cc = new CustomMessageContentImpl(type, customType, url, size, extension);
            }
            return cc;
        }
        
    }
    
    /**
     * Link content with a title, text, picture url and extension map. Its type is always 102 and
     * its size always 0.
     */
    public static class LinkedContentImpl extends MediaContentImpl implements
            LinkedContent {
        private static final long serialVersionUID = 4805777408688797060L;
        private String mTitle;
        private String mText;
        private String mPicUrl;
        private Map<String, String> mExtension;

        public LinkedContentImpl(String url, String title,
                String text, String picUrl, Map<String, String> extension) {
            super(102, url, 0);
            mTitle = title;
            mText = text;
            mPicUrl = picUrl;
            mExtension = extension;
        }

        @Override
        public String title() {
            return mTitle;
        }
        
        @Override
        public String text() {
            return mText;
        }

        @Override
        public String picUrl() {
            return mPicUrl;
        }

        @Override
        public Map<String, String> extension() {
            return mExtension;
        }

        /**
         * Unlike file, audio, image and text content, this form includes "tp", so parseFromJSON
         * routes it back here without needing a default type.
         */
        @Override
        protected JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_CONTENT_TYPE, mType);
                jsonObject.put(KEY_URL, mUrl);
                jsonObject.put(KEY_TXT, mText);
                jsonObject.put(KEY_LNK_TITLE, mTitle);
                jsonObject.put(KEY_LNK_PICURL, mPicUrl);
                jsonObject.put(KEY_LNK_EXT, Utils.toJson(mExtension));
            } catch (JSONException e) {
                jsonObject = null;
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Missing string keys become "" through optString rather than null.
         */
        private static LinkedContentImpl fromJSON(JSONObject obj) {
            LinkedContentImpl cc = null;
            if (obj != null) {
                String url = obj.optString(KEY_URL);
                String title = obj.optString(KEY_LNK_TITLE);
                String text = obj.optString(KEY_TXT);
                String picUrl = obj.optString(KEY_LNK_PICURL);
                Map<String,String> extension = Utils.fromJson(obj.optString(KEY_LNK_EXT));
                cc = new LinkedContentImpl(url, title, text, picUrl, extension);
            }
            return cc;
        }

    }

    /**
     * File content, type 4, whose name and file type are public fields.
     */
    public static class FileContentImpl extends MediaContentImpl implements FileContent {
        private static final long serialVersionUID = 7806888384046015314L;
        public String mFileName;
        public String mFileType;

        @Override
        public String fileName() {
            return mFileName;
        }

        @Override
        public String fileType() {
            return mFileType;
        }

        public FileContentImpl(String url, long size,
                               String fileName, String fileType) {
            super(4, url, size);
            mFileName = fileName;
            mFileType = fileType;
        }

        /**
         * Omits "tp", so reading it back needs defaultType 4; otherwise it falls to the multi
         * parser.
         */
        @Override
        protected JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_URL, mUrl);
                jsonObject.put(KEY_SIZE, mSize);
                jsonObject.put(KEY_FILE_NAME, mFileName);
                jsonObject.put(KEY_FILE_TYPE, mFileType);
            } catch (JSONException e) {
                jsonObject = null;
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Missing keys give "" for strings and 0 for size.
         */
        private static FileContentImpl fromJSON(JSONObject obj) {
            FileContentImpl cc = null;
            if (obj != null) {
                String url = obj.optString(KEY_URL);
                long size = obj.optLong(KEY_SIZE);
                String fileName = obj.optString(KEY_FILE_NAME);
                String fileType = obj.optString(KEY_FILE_TYPE);
                cc = new FileContentImpl(url, size, fileName, fileType);
            }
            return cc;
        }

    }
    
    /**
     * Container whose entries are themselves content objects. Its type code is whatever the caller
     * or the "tp" key supplies.
     */
    public static class MultiMessageContentImpl extends MessageContentImpl
    implements MultiMessageContent {

        private static final long serialVersionUID = -611711908053427807L;
        private List<MessageContent> mContents;

        /**
         * Copies the given entries into a new list, so later changes to the caller's list do not
         * reach this object. A null list gives an empty one.
         */
        public MultiMessageContentImpl(int type, List<MessageContent> contents) {
            super(type);
            mContents = new ArrayList<MessageContent>();
            if (contents != null) {
                mContents.addAll(contents);
            }
        }
        
        public MultiMessageContentImpl(int type) {
            this(type, null);
        }
        
        @Override
        public void add(MessageContent object) {
            mContents.add(object);
        }

        @Override
        public void remove(MessageContent object) {
            mContents.remove(object);
        }

        /**
         * Returns the internal list itself, so changes made through it act on this object.
         */
        @Override
        public List<MessageContent> contents() {
            return mContents;
        }

        @Override
        public int size() {
            return mContents.size();
        }
        
        /**
         * Each entry is cast to MessageContentImpl, so every entry added must be one. The entries'
         * JSON objects go into the "multi" array in list order, next to this object's own type.
         */
        @Override
        protected JSONObject toJSON() {
            JSONObject jsonObject = null;
            if (mContents != null) {
                jsonObject = new JSONObject();
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (MessageContent mc : mContents) {
                        jsonArray.put(((MessageContentImpl) mc).toJSON());
                    }
                    jsonObject.put(KEY_CONTENT_TYPE, mType);
                    jsonObject.put(KEY_MULTI, jsonArray);
                } catch (JSONException e) {
                    jsonObject = null;
                    e.printStackTrace();
                }
            }

            return jsonObject;
        }
        
        /**
         * Returns null when "multi" is missing or is not an array. Otherwise it builds one entry
         * per array element that is a JSON object and skips the rest. The outer type defaults to
         * -1.
         */
        private static MultiMessageContentImpl fromJSON(JSONObject obj) {
            MultiMessageContentImpl cc = null;

            if (obj != null) {
                int type = obj.optInt(KEY_CONTENT_TYPE, -1);
                JSONArray jsonArray = obj.optJSONArray(KEY_MULTI);
                if (jsonArray == null) {
                    return cc;
                }
                int len = jsonArray.length();
                JSONObject jObj;
                List<MessageContent> contents = new ArrayList<MessageContent>();

                for (int i = 0; i < len; i++) {
                    jObj = jsonArray.optJSONObject(i);
                    if (jObj != null) {
                        // Entries missing "tp" or "customType" read as -1, so only an explicit 102
                        // or 16 selects a link parser. Any other entry, such as an image or text
                        // written without "tp", becomes custom content.
                        int innerType = jObj.optInt(KEY_CONTENT_TYPE, -1);
                        int customType = jObj.optInt(KEY_RAW_CUSTOMTYPE, -1);
                        if( (innerType == 102)||
                                (customType == 102)){
                            contents.add(LinkedContentImpl.fromJSON(jObj));
                        } else if(customType == 16){
                            // link whose title, text and picture are carried in the extension map
                            String url = jObj.optString(KEY_URL,null);
                            String title = null;
                            String text = null;
                            String picUrl = null;
                            // Removing the title, text and picture url from the map leaves only
                            // the other keys as the link's extension. For example, ext
                            // {"title":"A","k":"v"} gives the link title "A" and extension
                            // {"k":"v"}.
                            Map<String, String> extension = Utils.fromJson(jObj.optString(KEY_LNK_EXT));
                            if(extension != null){
                                title = extension.remove(KEY_LNK_TITLE);
                                text = extension.remove(KEY_TXT);
                                picUrl = extension.remove(KEY_LNK_PICURL);
                            }
                            // An entry with neither a url nor an extension map is dropped.
                            if(!TextUtils.isEmpty(url) || extension != null){
                                contents.add(new LinkedContentImpl(
                                        url, title, text, picUrl,extension));
                            }
                        } else {
                            contents.add(CustomMessageContentImpl.fromJSON(jObj));
                        }
                    }
                }
                // The kept entries stay in the array's order.
                cc = new MultiMessageContentImpl(type, contents);
            }

            return cc;
        }
    }

    /**
     * Voice content, type 3, with a duration, volume levels and optional raw bytes. Its size is
     * always 0.
     */
    public static class AudioContentImpl extends MediaContentImpl implements AudioContent {
        private static final long serialVersionUID = 3912214483175614952L;
        /**
         * Package-visible, unlike the private data bytes.
         */
        long mDuration;
        List<Integer> mVolumns;
        private byte[] mData;

        @Override
        public long duration() {
            return mDuration;
        }

        @Override
        public List<Integer> volumns() {
            return mVolumns;
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        public AudioContentImpl(String url, long duration,
                List<Integer> volumns) {
            super(3, url, 0);
            mDuration = duration;
            mVolumns = volumns;
        }
        
        public AudioContentImpl(String url, long duration,
                                List<Integer> volumns, byte[] data) {
            super(3, url, 0);
            mDuration = duration;
            mVolumns = volumns;
            mData = data;
        }

        /**
         * Writes the url, the duration and the volume levels as one comma-separated string.
         * Neither "tp" nor the raw bytes are included.
         */
        @Override
        protected JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_URL, mUrl);
                jsonObject.put(KEY_AUD_DURATION, mDuration);
                jsonObject.put(KEY_AUD_VOLUMNS, toVolumnString(mVolumns));
            } catch (JSONException e) {
                jsonObject = null;
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Raw bytes are not in the JSON, so parsed audio has null data. A missing volume string
         * gives a null list.
         */
        private static AudioContentImpl fromJSON(JSONObject obj) {
            AudioContentImpl cc = null;
            if (obj != null) {
                String url = obj.optString(KEY_URL);
                long duration = obj.optLong(KEY_AUD_DURATION);
                List<Integer> volumns = getVolumnList(obj.optString(KEY_AUD_VOLUMNS));
                cc = new AudioContentImpl(url, duration, volumns);
            }
            return cc;
        }
    }

    /**
     * Image content, type 2, whose width and height are derived from its url rather than stored.
     */
    public static class ImageContentImpl extends MediaContentImpl implements ImageContent {
        private static final long serialVersionUID = 1472474242071332437L;
        private int mPicType;
        private int mFileType;
        private byte[] mData;
        private int mOrientation;

        @Override
        public int picType() {
            return mPicType;
        }

        /**
         * Shorthand that leaves the file type 0 and the data null.
         */
        public ImageContentImpl(String url, long picSize, int picType, int orientation) {
            this(url, picSize, picType, 0, null, orientation);
        }

        public ImageContentImpl(String url, long picSize, int picType, int fileType, byte[] data, int orientation) {
            super(2, url, picSize);
            mPicType = picType;
            mFileType = fileType;
            mData = data;
            mOrientation = orientation;
        }

        /**
         * Neither the raw bytes nor "tp" are written.
         */
        @Override
        protected JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_URL, mUrl);
                jsonObject.put(KEY_SIZE, mSize);
                jsonObject.put(KEY_IMG_TYPE, mPicType);
                jsonObject.put(KEY_FILE_TYPE, mFileType);
                jsonObject.put(KEY_IMG_ORIENTATION, mOrientation);
            } catch (JSONException e) {
                jsonObject = null;
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Missing numeric keys read as 0, and the data is always null.
         */
        private static ImageContentImpl fromJSON(JSONObject obj) {
            ImageContentImpl cc = null;
            if (obj != null) {
                String url = obj.optString(KEY_URL);
                long size = obj.optLong(KEY_SIZE);
                int picType = obj.optInt(KEY_IMG_TYPE);
                int fileType = obj.optInt(KEY_FILE_TYPE);
                int orientation = obj.optInt(KEY_IMG_ORIENTATION);
                cc = new ImageContentImpl(url, size, picType, fileType, null, orientation);
            }
            return cc;
        }

        /**
         * Each call converts the url to a media id through MessageConverter.toMediaId and
         * MediaIdManager.transferToMediaIdObj, then reads its width. A null result or a
         * MediaIdEncodingException gives 0.
         */
        @Override
        public int getWidth() {
            try {
                MediaId mediaId = MediaIdManager.transferToMediaIdObj(MessageConverter.toMediaId(mUrl));
                if(mediaId != null) {
                    return mediaId.getWidth();
                }
            } catch (MediaIdEncodingException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Same derivation as getWidth, reading the height instead, with 0 on failure.
         */
        @Override
        public int getHeight() {
            try {
                MediaId mediaId = MediaIdManager.transferToMediaIdObj(MessageConverter.toMediaId(mUrl));
                if(mediaId != null) {
                    return mediaId.getHeight();
                }
            } catch (MediaIdEncodingException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public int fileType() {
            return mFileType;
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public int getOrientation() {
            return mOrientation;
        }
    }

    /**
     * Shared base for content that points at a url and has a size. It adds no JSON form of its
     * own, so each subclass writes these fields itself.
     */
    public static abstract class MediaContentImpl extends MessageContentImpl implements
            MediaContent {
        private static final long serialVersionUID = 3653512680835450807L;
        protected String mUrl;
        protected long mSize;

        public MediaContentImpl(int type, String url, long size) {
            super(type);
            mUrl = url;
            mSize = size;
        }

        @Override
        public String url() {
            return mUrl;
        }

        @Override
        public long size() {
            return mSize;
        }
    }
    /**
     * Plain or templated text, type 1; the template id and data are optional.
     */
    public static class TextContentImpl extends MessageContentImpl implements TextContent {
        private static final long serialVersionUID = 7515158508034369673L;
        private String mText;
        private String mTemplateId;
        private List<String> mTemplateData;

        public TextContentImpl(String text, String templateId, List<String> templateData) {
            super(1);
            mText = text;
            mTemplateId = templateId;
            mTemplateData = templateData;
        }

        @Override
        public String text() {
            return mText;
        }

        @Override
        public String templateId() {
            return mTemplateId;
        }

        @Override
        public List<String> templateData() {
            return mTemplateData;
        }

        /**
         * Omits "tp". The template id is written only when non-empty and the data only when
         * non-null. Because JSONObject.put drops a key whose value is null, a null text leaves out
         * "txt".
         */
        @Override
        protected JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_TXT, mText);
                if (!TextUtils.isEmpty(mTemplateId)) {
                    jsonObject.put(KEY_TXT_TEMPLATE_ID, mTemplateId);
                }
                if (mTemplateData != null) {
                    jsonObject.put(KEY_TXT_TEMPLATE_DATA, new JSONArray(mTemplateData));
                }
            } catch (JSONException e) {
                jsonObject = null;
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Unlike the other parsers, a missing text or template id stays null because of the null
         * default. Utils.toList converts the template array.
         */
        private static TextContentImpl fromJSON(JSONObject obj) {
            TextContentImpl cc = null;
            if (obj != null) {
                String text = obj.optString(KEY_TXT, null);
                String templateId = obj.optString(KEY_TXT_TEMPLATE_ID, null);
                List<String> templateData = Utils.toList(obj.optJSONArray(KEY_TXT_TEMPLATE_DATA));
                cc = new TextContentImpl(text, templateId, templateData);
            }
            return cc;
        }

    }
}
