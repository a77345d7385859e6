/*
 * ListView adapter for chat messages. It maps each ChatMessage to one of six view types from its
 * message type (1 text, 4 image, 5 voice) and its isLeft flag. getView hands off to createChatRow.
 * When no view is recycled, createChatRow inflates the matching row layout and tags it with a
 * holder, then fills that holder from the message. ListView only passes back a recycled view of
 * the same view type, so the holder cast on the tag matches the message; the mapping in
 * getItemViewType and both switches in createChatRow must stay in step. A single BitmapUtils
 * instance loads every image and is also handed out to callers.
 */
package com.draretia.circle.library.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draretia.circle.R;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.List;
import com.draretia.circle.common.NetConstant;

/**
 * 聊天界面Adapter
 *
 */
public class ChatMsgAdapter extends BaseAdapter {

    /**
     * Kept so getView can pass it to createChatRow for expression conversion of text content.
     */
    private Context context;
    private List<ChatMessage> list;
    private LayoutInflater inflater;
    /**
     * Shared image loader for all image rows; its placeholders are set once in the constructor.
     */
    private BitmapUtils bUtils;

    /**
     * View type ids returned by getItemViewType. They lie in 1..6, inside the 0..11 range that
     * getViewTypeCount allows.
     */
    public final static int TEXT_LEFT = 1;
    public final static int TEXT_RIGHT = 2;
    public final static int IMAGE_LEFT = 3;
    public final static int IMAGE_RIGHT = 4;
    public final static int VOICE_LEFT = 5;
    public final static int VOICE_RIGHT = 6;


    public ChatMsgAdapter(Context context, List<ChatMessage> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
        bUtils = new BitmapUtils(context);
        // The same default_attach drawable shows while an image loads and when loading fails.
        bUtils.configDefaultLoadingImage(R.drawable.default_attach);
        bUtils.configDefaultLoadFailedImage(R.drawable.default_attach);

    }

    @Override
    public ChatMessage getItem(int position) {
        // A null list or a position at or past the end yields null instead of an exception.
        if (list != null && position < list.size()) {
            return list.get(position);
        } else {
            return null;
        }
    }

    /**
     * Returns the loader the rows use, with its default_attach placeholders already set.
     */
    public BitmapUtils getBitmapUtils() {
        return bUtils;
    }

    @Override
    public long getItemId(int position) {
        // The id is the slot position, so after an insertion an id points at a different message.
        return position;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so ListView then asks for no views or view types.
        return list == null ? 0 : list.size();
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps a separate pool of recycled views for each type up to this count; only 1
        // to 6 are produced here.
        return 12;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the list directly, with no null or range check; it relies on ListView calling it
        // only for positions below getCount.
        ChatMessage cm = list.get(position);
        boolean isLeft = cm.isLeft();
        // Message types other than 1, 4 and 5 keep -1, which equals
        // AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not recycle those rows.
        int type = -1;

        // 消息类型: 1 文本, 4 图片, 5 语音
        switch (cm.getMessageType()) {
            case 1:
                // Example: message type 4 with isLeft false gives IMAGE_RIGHT, which is 4.
                type = isLeft ? TEXT_LEFT : TEXT_RIGHT;
                break;
            case 4:
                type = isLeft ? IMAGE_LEFT : IMAGE_RIGHT;
                break;
            case 5:
                type = isLeft ? VOICE_LEFT : VOICE_RIGHT;
                break;
            default:
                break;
        }
        return type;
    }

    // 获得聊天记录
    private View createChatRow(View convertView, Context context, ChatMessage chatMessage) {

        // The same msgType drives both the inflate switch and the bind switch below.
        int msgType = chatMessage.getMessageType();

        // A recycled view already carries the holder for this view type, so inflation and
        // findViewById happen only for new rows.
        if (convertView == null) {
            switch (msgType) {
                case 1:
                    if (chatMessage.isLeft()) {
                        TextHolderLeft textHolder1 = new TextHolderLeft();
                        convertView = inflater.inflate(R.layout.chatting_item_msg_text_left, null);
                        textHolder1.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                        textHolder1.time = (TextView) convertView.findViewById(R.id.tv_sendtime);
                        convertView.setTag(textHolder1);
                    } else {
                        TextHolderRight textHolder2 = new TextHolderRight();
                        convertView = inflater.inflate(R.layout.chatting_item_msg_text_right, null);
                        textHolder2.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                        textHolder2.time = (TextView) convertView.findViewById(R.id.tv_sendtime);
                        // Only right-side (own) text rows have a progress bar; the left holder has
                        // no pb field.
                        textHolder2.pb = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                        convertView.setTag(textHolder2);
                    }
                    break;
                case 4:
                    if (chatMessage.isLeft()) {
                        ImageHolderLeft imageHolder1 = new ImageHolderLeft();
                        convertView = inflater.inflate(R.layout.chatting_item_msg_picture_left, null);
                        imageHolder1.image = (ImageView) convertView.findViewById(R.id.image);
                        imageHolder1.time = (TextView) convertView.findViewById(R.id.tv_sendtime);
                        imageHolder1.pb = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                        imageHolder1.process = (TextView) convertView.findViewById(R.id.percentage);
                        convertView.setTag(imageHolder1);
                    } else {
                        ImageHolderRight imageHolder2 = new ImageHolderRight();
                        convertView = inflater.inflate(R.layout.chatting_item_msg_picture_right, null);
                        imageHolder2.image = (ImageView) convertView.findViewById(R.id.image);
                        imageHolder2.time = (TextView) convertView.findViewById(R.id.tv_sendtime);
                        imageHolder2.pb = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                        imageHolder2.process = (TextView) convertView.findViewById(R.id.percentage);
                        convertView.setTag(imageHolder2);
                    }
                    break;
                case 5:
                    if (chatMessage.isLeft()) {
                        VoiceHolderLeft voiceHolder1 = new VoiceHolderLeft();
                        convertView = inflater.inflate(R.layout.chatting_item_msg_voice_left, null);
                        voiceHolder1.fileSize = (TextView) convertView.findViewById(R.id.tv_length);
                        voiceHolder1.time = (TextView) convertView.findViewById(R.id.tv_sendtime);
                        voiceHolder1.image = (ImageView) convertView.findViewById(R.id.iv_voice);
                        convertView.setTag(voiceHolder1);
                    } else {
                        VoiceHolderRight voiceHolder2 = new VoiceHolderRight();
                        convertView = inflater.inflate(R.layout.chatting_item_msg_voice_right, null);
                        voiceHolder2.fileSize = (TextView) convertView.findViewById(R.id.tv_length);
                        voiceHolder2.time = (TextView) convertView.findViewById(R.id.tv_sendtime);
                        voiceHolder2.image = (ImageView) convertView.findViewById(R.id.iv_voice);
                        voiceHolder2.pb = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                        convertView.setTag(voiceHolder2);
                    }
                    break;
                default:
                    break;
            }
        }

        // Binding runs for new and recycled rows alike. Every field that a row shows must be
        // rewritten here, or a recycled row keeps the previous message's data.
        switch (msgType) {
            case 1:
                if (chatMessage.isLeft()) {
                    TextHolderLeft textHolder1 = (TextHolderLeft) convertView.getTag();
                    textHolder1.content.setText(FaceConversionUtil.getInstance().getExpressionString(context,
                            chatMessage.getContent()));
                    textHolder1.time.setText(chatMessage.getCreateTime());
                } else {
                    TextHolderRight textHolder2 = (TextHolderRight) convertView.getTag();
                    textHolder2.content.setText(FaceConversionUtil.getInstance().getExpressionString(context,
                            chatMessage.getContent()));
                    textHolder2.time.setText(chatMessage.getCreateTime());
                    // Status 0 shows the spinner and 1 or 2 hide it. Any other value leaves
                    // whatever visibility the recycled row last had.
                    switch (chatMessage.getSendStatus()) {
                        case 0:
                            textHolder2.pb.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            textHolder2.pb.setVisibility(View.GONE);
                            break;
                        case 2:
                            textHolder2.pb.setVisibility(View.GONE);
                            break;
                    }

                }
                break;
            case 4:
                if (chatMessage.isLeft()) {
                    ImageHolderLeft imageHolder1 = (ImageHolderLeft) convertView.getTag();
                    // Left-side images always come from the server: PICTURE_URL followed by the
                    // stored file path.
                    bUtils.display(imageHolder1.image, NetConstant.PICTURE_URL + chatMessage.getFilePath());
                    imageHolder1.time.setText(chatMessage.getCreateTime());
                } else {
                    ImageHolderRight imageHolder2 = (ImageHolderRight) convertView.getTag();
                    String filePath = chatMessage.getFilePath();
                    // getFilePath must not be null here, because new File(null) throws
                    // NullPointerException.
                    File file = new File(filePath);
                    // 本地文件不存在时从服务器加载
                    if (!file.exists()) {
                        // Example: a path "img/1.jpg" that is missing on disk is loaded as
                        // PICTURE_URL + "img/1.jpg"; a path that exists is loaded as a local file.
                        filePath = NetConstant.PICTURE_URL + filePath;
                    }
                    bUtils.display(imageHolder2.image, filePath);
                    imageHolder2.time.setText(chatMessage.getCreateTime());
                    switch (chatMessage.getSendStatus()) {
                        case 0:
                            imageHolder2.pb.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            imageHolder2.pb.setVisibility(View.GONE);
                            break;
                        case 2:
                            imageHolder2.pb.setVisibility(View.GONE);
                            break;
                    }
                }
                break;
            case 5:
                if (chatMessage.isLeft()) {
                    VoiceHolderLeft voiceHolder1 = (VoiceHolderLeft) convertView.getTag();
                    // The size gets a double-quote mark appended; a size of 8 is shown as 8".
                    voiceHolder1.fileSize.setText(chatMessage.getSize() + "\"");
                    voiceHolder1.time.setText(chatMessage.getCreateTime());
                } else {
                    VoiceHolderRight voiceHolder2 = (VoiceHolderRight) convertView.getTag();
                    voiceHolder2.fileSize.setText(chatMessage.getSize() + "\"");
                    voiceHolder2.time.setText(chatMessage.getCreateTime());
                    switch (chatMessage.getSendStatus()) {
                        case 0:
                            voiceHolder2.pb.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            voiceHolder2.pb.setVisibility(View.GONE);
                            break;
                        case 2:
                            voiceHolder2.pb.setVisibility(View.GONE);
                            break;
                    }
                }
                break;
            default:
                break;
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem can return null. The position comes from ListView within getCount, so the item
        // is present.
        ChatMessage item = getItem(position);
        convertView = createChatRow(convertView, context, item);
        return convertView;
    }

    /**
     * TEXT消息
     */
    public class TextHolderLeft {
        public TextView content;
        public TextView time;
    }

    /**
     * Right-side text rows add pb, the spinner that the send status switches on and off.
     */
    public class TextHolderRight {
        public TextView content;
        public TextView time;
        public ProgressBar pb;
    }

    /**
     * IMAGE消息
     */
    public class ImageHolderLeft {
        public ImageView image;
        public TextView time;
        public TextView process;
        public ProgressBar pb;
    }

    /**
     * Both image holders capture the percentage view as process as well as the spinner.
     */
    public class ImageHolderRight {
        public ImageView image;
        public TextView time;
        public TextView process;
        public ProgressBar pb;
    }


    /**
     * Voice消息
     */
    public class VoiceHolderLeft {
        public TextView fileSize;
        public TextView time;
        public ImageView image;
    }

    /**
     * Only the right-side voice holder has a progress bar, toggled by send status like the other
     * own-message rows.
     */
    public class VoiceHolderRight {
        public TextView fileSize;
        public TextView time;
        public ImageView image;
        public ProgressBar pb;
    }

    /**
     * 视频消息
     */
    public class VideoHolderLeft {
        public TextView time;
        public TextView chatSize;
        public TextView chatLength;
        public ImageView image;
    }
    public class VideoHolderRight {
        public TextView time;
        public TextView chatSize;
        public TextView chatLength;
        public ImageView image;
    }



    /**
     * 文件消息
     */
    public class FileHolderLeft {
        public TextView fileName;
        public TextView fileState;
        public TextView fileSize;
        public TextView time;
    }
    public class FileHolderRight {
        public TextView fileName;
        public TextView fileState;
        public TextView fileSize;
        public TextView time;
    }

    /**
     * 定位消息
     */
    public class LocationHolderLeft {
        public TextView time;
        public TextView location;
    }

    public class LocationHolderRight {
        public TextView time;
        public TextView location;
    }

}
