/*
 * Shows a chat room's conversation as a RecyclerView list that mixes day header rows with
 * messages, each drawn as sent by the current user or by someone else. getViewType sorts each item
 * by sender and type code, getViewLayout picks one of three outer layouts, and getViewHolder
 * builds a holder whose binder inflates type-specific content into the frame's view stub. On each
 * bind, bindDataAndViewHolder fills the frame fields (avatar, name, time or delivery status) and
 * then hands the message to that binder. The add, addAll and insert overrides call
 * ChatRoomDateItemUtil so day headers stay in place. Clicks on photo, YouTube and share controls
 * are routed by view id in onItemClick.
 */
package com.nortaria.android.adapters.chat;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.ViewStubCompat;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.chat.share.MusicShareController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;
import com.nortaria.android.models.chat.ChatDateItem;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.widget.SQImageView;
import com.nortaria.library.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class ChatRoomAdapter extends RecyclerViewAdapterBase<BaseRecyclerViewItemModel, RecyclerViewAdapterBase.ViewHolderBase> {

    /**
     * Ids 1 to 4 are messages from others and 5 to 8 the current user's own, each as text,
     * YouTube, photo or share; getViewLayout, getViewHolder and bindDataAndViewHolder all branch
     * on these same values.
     */
    private static final int VIEW_TYPE_MESSAGE_OTHER_TEXT = 1;
    private static final int VIEW_TYPE_MESSAGE_OTHER_YOUTUBE = 2;
    private static final int VIEW_TYPE_MESSAGE_OTHER_PHOTO = 3;
    private static final int VIEW_TYPE_MESSAGE_OTHER_SHARE = 4;
    private static final int VIEW_TYPE_MY_MESSAGE_TEXT = 5;
    private static final int VIEW_TYPE_MY_MESSAGE_YOUTUBE = 6;
    private static final int VIEW_TYPE_MY_MESSAGE_PHOTO = 7;
    private static final int VIEW_TYPE_MY_MESSAGE_SHARE = 8;
    private static final int VIEW_TYPE_DATE = 9;
    private static final int VIEW_TYPE_NOTICE = 10;



    /**
     * Earliest and latest day for which ChatRoomDateItemUtil has added a header. Both stay null
     * until the first header is added, and the util reads them to decide whether an incoming
     * message starts a new day.
     */
    public Date firstDateOfMessage;
    public Date lastDateOfMessage;


    /**
     * Room handed to MusicShareController when a share message is accepted or denied.
     */
    private ChatRoom mChatRoom;

    public ChatRoomAdapter(Context context, ChatRoom chatRoom) {
        super(context);
        this.mChatRoom = chatRoom;
    }

    @Override
    public void add(BaseRecyclerViewItemModel item) {
        ChatRoomDateItemUtil.checkDateItem(this, item);
        super.add(item);
    }

    @Override
    public void addAll(ArrayList<BaseRecyclerViewItemModel> items, boolean isNotifyChanged) {
        ChatRoomDateItemUtil.checkDateItem(this, items);
        super.addAll(items, isNotifyChanged);
    }

    @Override
    public void insert(BaseRecyclerViewItemModel object, int index, boolean isNotifyChanged) {
        super.insert(object, index, isNotifyChanged);

        ChatRoomDateItemUtil.checkDateItemForInsert(this, object);
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolderBase holder, int position) {
        final int viewType = this.getViewType(position);
        if(viewType == VIEW_TYPE_DATE) {
            ChatDateItem chatDateItem = (ChatDateItem) this.getItem(position);
            ViewHolderDate viewHolder = (ViewHolderDate) holder;
            // Header rows show only the day part of the stored date.
            viewHolder.mTextView.setText(DateUtils.getDateOnly(chatDateItem.getDate()));
        }else if(viewType == VIEW_TYPE_NOTICE) {
            // notice items have nothing to bind
        }else {
            final ChatMessage chatMessage = (ChatMessage) this.getItem(position);

            // Frame fields shared by a sender group are filled first; the switch further down then
            // lets the holder's binder fill the content inflated into the stub.
            if(viewType == VIEW_TYPE_MESSAGE_OTHER_TEXT || viewType == VIEW_TYPE_MESSAGE_OTHER_YOUTUBE || viewType == VIEW_TYPE_MESSAGE_OTHER_PHOTO || viewType == VIEW_TYPE_MESSAGE_OTHER_SHARE) {

                ViewHolderMessageFromOtherBase viewHolder = (ViewHolderMessageFromOtherBase) holder;

                ImageLoadController.loadRounded(this.getContext(), CommonUtils.getUserPhotoUrl(this.getContext(), chatMessage.getSenderId()), CommonUtils.getUserDefaultProfilePhoto(getContext(), true), viewHolder.picView);
                // The listener is replaced on every bind rather than set once in the holder,
                // because a recycled holder must open the sender of the message it shows now.
                viewHolder.picView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NaviUtils.showUserInfo(getContext(), chatMessage.getSenderId());
                    }
                });

                viewHolder.txtName.setText(chatMessage.getSenderName());
                viewHolder.txtDate.setText(DateUtils.getUTCTimeOnly(chatMessage.getDate()));
            }else {
                ViewHolderMyMessageBase viewHolder = (ViewHolderMyMessageBase) holder;

                // Status R shows the read label, Y the delivered label, and any other value the
                // sending label. Each label is followed by the line break and the message time.
                if (chatMessage.getStatus().equals("R"))
                    viewHolder.txtStatusAndDate.setText(this.getContext().getString(R.string.label_chat_read) + "\n\r" + DateUtils.getUTCTimeOnly(chatMessage.getDate()));
                else if (chatMessage.getStatus().equals("Y"))
                    viewHolder.txtStatusAndDate.setText(this.getContext().getString(R.string.label_chat_delivered) + "\n\r" + DateUtils.getUTCTimeOnly(chatMessage.getDate()));
                else
                    viewHolder.txtStatusAndDate.setText(this.getContext().getString(R.string.label_chat_sending) + "\n\r" + DateUtils.getUTCTimeOnly(chatMessage.getDate()));
            }

            // Hands the message to the content binder that this holder created for its type.
            switch (viewType) {
                case VIEW_TYPE_MESSAGE_OTHER_TEXT:
                    ViewHolderMessageFromOtherText viewHolderTextOther = (ViewHolderMessageFromOtherText) holder;
                    viewHolderTextOther.messageBinder.bindData(this.getContext(), chatMessage);
                    break;
                case VIEW_TYPE_MESSAGE_OTHER_YOUTUBE:
                    ViewHolderMessageFromOtherYoutube viewHolderYoutubeOther = (ViewHolderMessageFromOtherYoutube) holder;
                    viewHolderYoutubeOther.messageBinder.bindData(this.getContext(), chatMessage);
                    break;
                case VIEW_TYPE_MESSAGE_OTHER_PHOTO:
                    ViewHolderMessageFromOtherPhoto viewHolderMessageFromOtherPhoto = (ViewHolderMessageFromOtherPhoto) holder;
                    viewHolderMessageFromOtherPhoto.messageBinder.bindData(this.getContext(), chatMessage);
                    break;
                case VIEW_TYPE_MESSAGE_OTHER_SHARE:
                    ViewHolderFromOtherShare viewHolderFromOtherShare = (ViewHolderFromOtherShare) holder;
                    viewHolderFromOtherShare.messageBinder.bindData(this.getContext(), chatMessage);
                    break;
                case VIEW_TYPE_MY_MESSAGE_TEXT:
                    ViewHolderMyMessageText viewHolderMyMessageText = (ViewHolderMyMessageText) holder;
                    viewHolderMyMessageText.messageBinder.bindData(this.getContext(), chatMessage);
                    break;
                case VIEW_TYPE_MY_MESSAGE_YOUTUBE:
                    ViewHolderMyMessageYoutube viewHolderMyMessageYoutube = (ViewHolderMyMessageYoutube) holder;
                    viewHolderMyMessageYoutube.messageBinder.bindData(this.getContext(), chatMessage);
                    break;
                case VIEW_TYPE_MY_MESSAGE_PHOTO:
                    ViewHolderMyMessagePhoto viewHolderMyMessagePhoto = (ViewHolderMyMessagePhoto) holder;
                    viewHolderMyMessagePhoto.messageBinder.bindData(this.getContext(), chatMessage);
                    break;
                case VIEW_TYPE_MY_MESSAGE_SHARE:
                    ViewHolderMyMessageShare viewHolderMyMessageShare = (ViewHolderMyMessageShare) holder;
                    viewHolderMyMessageShare.messageBinder.bindData(this.getContext(), chatMessage);
                    break;

            }
        }
    }


    @Override
    public int getViewType(int position){
        if(this.getItem(position) instanceof ChatMessage) {
            int viewType = VIEW_TYPE_MESSAGE_OTHER_TEXT;
            ChatMessage chatMessage = (ChatMessage) this.getItem(position);
            if (chatMessage.getSenderId() == User.getUserIDX().longValue()) {
                if (chatMessage.getType().equals("3")) {
                    viewType = VIEW_TYPE_MY_MESSAGE_PHOTO;
                } else if (chatMessage.getType().equals("2")) {
                    viewType = VIEW_TYPE_MY_MESSAGE_YOUTUBE;
                } else if (chatMessage.getType().equals("4")) {
                    viewType = VIEW_TYPE_MY_MESSAGE_SHARE;
                } else {
                    viewType = VIEW_TYPE_MY_MESSAGE_TEXT;
                }
            } else {
                if (chatMessage.getType().equals("3")) {
                    viewType = VIEW_TYPE_MESSAGE_OTHER_PHOTO;
                } else if (chatMessage.getType().equals("2")) {
                    viewType = VIEW_TYPE_MESSAGE_OTHER_YOUTUBE;
                } else if (chatMessage.getType().equals("4")) {
                    viewType = VIEW_TYPE_MESSAGE_OTHER_SHARE;
                }
            }

            return viewType;
        }else if(this.getItem(position) instanceof ChatDateItem) {
            return VIEW_TYPE_DATE;
        }else {
            return  VIEW_TYPE_MESSAGE_OTHER_TEXT;
        }
    }

    @Override
    protected int getViewLayout(int viewType){
        if(viewType == VIEW_TYPE_DATE)
            return R.layout.list_item_chat_date;
        else if(viewType == VIEW_TYPE_MY_MESSAGE_TEXT || viewType == VIEW_TYPE_MY_MESSAGE_PHOTO || viewType == VIEW_TYPE_MY_MESSAGE_YOUTUBE || viewType == VIEW_TYPE_MY_MESSAGE_SHARE)
            return R.layout.list_item_chat_message_frame_mine;
        else
            return R.layout.list_item_chat_message_frame_other;
    }

    @Override
    protected ViewHolderBase getViewHolder(ViewGroup parent, int viewType, View itemView) {
        ViewHolderBase retHolder;
        switch (viewType) {
            case VIEW_TYPE_MESSAGE_OTHER_TEXT:
                retHolder = new ViewHolderMessageFromOtherText(itemView, this);
                break;
            case VIEW_TYPE_MESSAGE_OTHER_YOUTUBE:
                retHolder = new ViewHolderMessageFromOtherYoutube(itemView, this);
                break;
            case VIEW_TYPE_MESSAGE_OTHER_PHOTO:
                retHolder = new ViewHolderMessageFromOtherPhoto(itemView, this);
                break;
            case VIEW_TYPE_MESSAGE_OTHER_SHARE:
                retHolder = new ViewHolderFromOtherShare(itemView, this);
                break;
            case VIEW_TYPE_MY_MESSAGE_TEXT:
                retHolder = new ViewHolderMyMessageText(itemView, this);
                break;
            case VIEW_TYPE_MY_MESSAGE_YOUTUBE:
                retHolder = new ViewHolderMyMessageYoutube(itemView, this);
                break;
            case VIEW_TYPE_MY_MESSAGE_PHOTO:
                retHolder = new ViewHolderMyMessagePhoto(itemView, this);
                break;
            case VIEW_TYPE_MY_MESSAGE_SHARE:
                retHolder = new ViewHolderMyMessageShare(itemView, this);
                break;
            case VIEW_TYPE_DATE:
                retHolder = new ViewHolderDate(itemView, this);
                break;
            // VIEW_TYPE_NOTICE and any unknown id get an other-text holder here.
            default:
                retHolder = new ViewHolderMessageFromOtherText(itemView, this);
                break;
        }

        return retHolder;
    }

    @Override
    protected void onItemClick(View v, int position, boolean isLongClick){
        if(this.getViewType(position) == VIEW_TYPE_MY_MESSAGE_PHOTO || this.getViewType(position) == VIEW_TYPE_MESSAGE_OTHER_PHOTO){

            if(v.getId() == PhotoMessageBinder.getImageViewId()){
                ChatMessage chatMessage = (ChatMessage)this.getItem(position);
                String url = chatMessage.getFile();
                // The large image is found by prefixing l_ to the file name. For a/photos/pic.jpg
                // the name is pic.jpg, so the large path becomes a/photos/l_pic.jpg.
                String filename = url.substring(url.lastIndexOf('/') + 1, url.length());
                String largeUrl = url.replace(filename, "l_" + filename);
                CommonUtils.showPhotoView(this.getContext(), largeUrl, true);
            }
        }
        else if(this.getViewType(position) == VIEW_TYPE_MESSAGE_OTHER_YOUTUBE || this.getViewType(position) == VIEW_TYPE_MY_MESSAGE_YOUTUBE){

            if(v.getId() == YoutubeMessageBinder.getPlayButtonId()) {
                ChatMessage chatMessage = (ChatMessage) this.getItem(position);

                // The player receives the id from the message's YouTube data, not the file field.
                NaviUtils.showYoutubePlayer(this.getContext(), chatMessage.getYoutubeData().getId());
            }
        }
        else if(this.getViewType(position) == VIEW_TYPE_MY_MESSAGE_SHARE || this.getViewType(position) == VIEW_TYPE_MESSAGE_OTHER_SHARE){

            if(v.getId() == ShareMusicBinder.getAcceptButtonId()) {
                ChatMessage chatMessage = (ChatMessage) this.getItem(position);
                // Accepting needs a Context as well as the room and message; deny below passes
                // only the room and message.
                MusicShareController.getInstance().accept(this.getContext(), mChatRoom, chatMessage);
            }else if(v.getId() == ShareMusicBinder.getDenyButtonId()) {
                ChatMessage chatMessage = (ChatMessage) this.getItem(position);
                MusicShareController.getInstance().deny(mChatRoom, chatMessage);
            }
        }
    }

    /**
     * Builds a message row in a fixed order. The binder is created first because it names the
     * content layout, the stub is then inflated with that layout, and only after inflation may the
     * binder look up its views.
     */
    private abstract static class ViewHolderMessageBase extends ViewHolderBase {
        protected AbsMessageBinderBase messageBinder;
        protected ViewStubCompat viewStub;
        protected View messageView;

        public ViewHolderMessageBase(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);
            // createMessageBinder is called from this constructor, before any subclass fields are
            // initialised, so implementations must not rely on subclass state.
            messageBinder = createMessageBinder();

            viewStub = (ViewStubCompat)view.findViewById(R.id.viewStubContent);
            viewStub.setLayoutResource(messageBinder.getMessageViewLayout());
            messageView = viewStub.inflate();

            // The binder gets the whole item view, not just messageView, so its lookups search the
            // entire row.
            messageBinder.onViewCreated(view);
        }

        protected abstract AbsMessageBinderBase createMessageBinder();

    }

    /**
     * Own-message rows get the sent bubble background on the inflated content, plus one text field
     * that combines delivery status and time.
     */
    private abstract static class ViewHolderMyMessageBase extends ViewHolderMessageBase {
        private AppCompatTextView txtStatusAndDate;

        public ViewHolderMyMessageBase(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);

            messageView.setBackgroundResource(R.drawable.bg_chat_send);

            txtStatusAndDate = (AppCompatTextView)view.findViewById(R.id.txtStatusAndDate);
        }

    }

    /**
     * Rows from others get the received bubble background, plus avatar, sender name and time
     * fields.
     */
    private abstract static class ViewHolderMessageFromOtherBase extends ViewHolderMessageBase {

        private SQImageView picView;
        private AppCompatTextView txtName;
        private AppCompatTextView txtDate;

        public ViewHolderMessageFromOtherBase(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);

            messageView.setBackgroundResource(R.drawable.bg_chat_receive);

            picView = (SQImageView) view.findViewById(R.id.picView);
            txtName = (AppCompatTextView)view.findViewById(R.id.txtName);
            txtDate = (AppCompatTextView)view.findViewById(R.id.txtDate);
        }


    }


    private static class ViewHolderMessageFromOtherYoutube extends ViewHolderMessageFromOtherBase{

        /**
         * The binder's views already exist once super returns, so the play button can be wired
         * here with the holder itself as listener; onItemClick matches it by
         * YoutubeMessageBinder.getPlayButtonId().
         */
        public ViewHolderMessageFromOtherYoutube(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);

            ((YoutubeMessageBinder)messageBinder).getImageButton().setOnClickListener(this);
        }

        @Override
        protected AbsMessageBinderBase createMessageBinder() {
            return new YoutubeMessageBinder();
        }
    }

    private static class ViewHolderMyMessageYoutube extends ViewHolderMyMessageBase{

        /**
         * Same wiring as the other-sender YouTube holder, on the own-message frame.
         */
        public ViewHolderMyMessageYoutube(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);

            ((YoutubeMessageBinder)messageBinder).getImageButton().setOnClickListener(this);
        }

        @Override
        protected AbsMessageBinderBase createMessageBinder() {
            return new YoutubeMessageBinder();
        }
    }

    private static class ViewHolderMessageFromOtherPhoto extends ViewHolderMessageFromOtherBase{

        /**
         * The photo view gets the holder as listener; onItemClick matches it by
         * PhotoMessageBinder.getImageViewId() to open the large image.
         */
        public ViewHolderMessageFromOtherPhoto(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);

            ((PhotoMessageBinder)messageBinder).getImageView().setOnClickListener(this);
        }

        @Override
        protected AbsMessageBinderBase createMessageBinder() {
            return new PhotoMessageBinder();
        }
    }

    private static class ViewHolderMyMessagePhoto extends ViewHolderMyMessageBase{

        /**
         * Same photo wiring as the other-sender photo holder, on the own-message frame.
         */
        public ViewHolderMyMessagePhoto(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);

            ((PhotoMessageBinder)messageBinder).getImageView().setOnClickListener(this);
        }

        @Override
        protected AbsMessageBinderBase createMessageBinder() {
            return new PhotoMessageBinder();
        }
    }

    /**
     * Text rows register no extra click listeners, so onItemClick has nothing to match for them.
     */
    private static class ViewHolderMessageFromOtherText extends ViewHolderMessageFromOtherBase{

        public ViewHolderMessageFromOtherText(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);
        }

        @Override
        protected AbsMessageBinderBase createMessageBinder() {
            return new TextMessageBinder();
        }
    }

    private static class ViewHolderMyMessageText extends ViewHolderMyMessageBase{

        public ViewHolderMyMessageText(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);

        }

        @Override
        protected AbsMessageBinderBase createMessageBinder() {
            return new TextMessageBinder();
        }
    }


    /**
     * Day header row; mTextView is the txtLabel1 view that bindDataAndViewHolder fills with the
     * date.
     */
    private static class ViewHolderDate extends ViewHolderBase{
        AppCompatTextView mTextView;

        public ViewHolderDate(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);

            this.mTextView = (AppCompatTextView)view.findViewById(R.id.txtLabel1);
        }
    }

    private static class ViewHolderFromOtherShare extends ViewHolderMessageFromOtherBase {

        /**
         * Both share buttons get the holder as listener; onItemClick tells them apart by the
         * accept and deny ids from ShareMusicBinder.
         */
        public ViewHolderFromOtherShare(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);

            ((ShareMusicBinder) messageBinder).getBtnAccept().setOnClickListener(this);
            ((ShareMusicBinder) messageBinder).getBtnDeny().setOnClickListener(this);
        }

        @Override
        protected AbsMessageBinderBase createMessageBinder() {
            return new ShareMusicBinder();
        }
    }

    private static class ViewHolderMyMessageShare extends ViewHolderMyMessageBase {

        /**
         * Same share button wiring as the other-sender holder, on the own-message frame.
         */
        public ViewHolderMyMessageShare(View view, RecyclerViewAdapterBase adapterBase) {
            super(view, adapterBase);

            ((ShareMusicBinder) messageBinder).getBtnAccept().setOnClickListener(this);
            ((ShareMusicBinder) messageBinder).getBtnDeny().setOnClickListener(this);
        }

        @Override
        protected AbsMessageBinderBase createMessageBinder() {
            return new ShareMusicBinder();
        }
    }

}
