/*
 * Renders text into a copy of a bubble picture and hands the result to StickerView as its bitmap,
 * so dragging, scaling and the handles come from the parent. The bubble picture comes from
 * setImageResource, and until it is set render does nothing. Each later setText or setTextColor
 * redraws from the untouched bubble. The StickerView hooks are overridden to report to this
 * class's own OperationListener, which adds onClick.
 */
package com.talnoto.laibao.view.addview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.talnoto.laibao.util.Display;

/**
 * A speech bubble: its image with the text drawn inside, moved and scaled like a sticker. A tap on
 * the bubble in edit asks for a new text (OperationListener.onClick).
 */
public class BubbleTextView extends StickerView {
    private Bitmap mBubble;
    /**
     * Shown until setText is called.
     */
    private String mText = "点击输入文字";
    private int mTextColor;
    private OperationListener mOperationListener;

    /**
     * textColor is the first text colour (-1 is white); id, when not 0, becomes the view id.
     */
    public BubbleTextView(Context context, int textColor, int id) {
        super(context);
        mTextColor = textColor;
        if (id != 0) {
            setId(id);
        }
    }

    @Override
    public void setImageResource(int resId) {
        // decodeResource returns null when resId does not decode to a bitmap, e.g. a vector
        // drawable or 0, hence the drawn fallback.
        mBubble = BitmapFactory.decodeResource(getResources(), resId);
        if (mBubble == null) {
            // Fallback bubble: a translucent black rounded rectangle whose corner radius is a
            // quarter of its height.
            mBubble = Bitmap.createBitmap(Display.dpTopx(150), Display.dpTopx(100), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.argb(160, 0, 0, 0));
            new Canvas(mBubble).drawRoundRect(0, 0, mBubble.getWidth(), mBubble.getHeight(),
                    mBubble.getHeight() / 4f, mBubble.getHeight() / 4f, paint);
        }
        // render needs the bubble, so text or colour set before this call only shows from here on.
        render();
    }

    public void setText(String text) {
        // null is stored as empty text, so render always has a string to lay out.
        mText = text == null ? "" : text;
        render();
    }

    public String getText() {
        return mText;
    }

    public void setTextColor(int color) {
        mTextColor = color;
        render();
    }

    public void setOperationListener(OperationListener listener) {
        mOperationListener = listener;
    }

    /**
     * Draws the text, wrapped and shrunk to fit, in the middle two thirds of the bubble.
     */
    private void render() {
        if (mBubble == null) {
            return;
        }
        // Draws on a mutable copy so the text never lands in mBubble, and each render starts from
        // the clean picture.
        Bitmap bitmap = mBubble.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth() * 2 / 3, h = bitmap.getHeight() * 2 / 3;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mTextColor);
        // The text starts at a third of the box height and shrinks by 10% a pass until it fits h
        // or the size falls to 4 or below; e.g. h = 180 starts at 60, then tries 54 and 48.6.
        float size = h / 3f;
        StaticLayout layout;
        do {
            paint.setTextSize(size);
            layout = new StaticLayout(mText, paint, w, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            size *= 0.9f;
        } while (layout.getHeight() > h && size > 4);
        Canvas canvas = new Canvas(bitmap);
        // Centres the box horizontally and the text block vertically; text that still overflows at
        // the smallest size gets a negative offset and reaches past the box top and bottom.
        canvas.translate((bitmap.getWidth() - w) / 2f, (bitmap.getHeight() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        // replaceBitmap keeps the sticker's matrix, so a new text does not move the bubble; only
        // the first render places it.
        replaceBitmap(bitmap);
    }

    @Override
    protected void onDelete() {
        // Each hook reports to this class's listener instead of StickerView's, and does nothing
        // when none is set.
        if (mOperationListener != null) {
            mOperationListener.onDeleteClick();
        }
    }

    @Override
    protected void onEditClick() {
        if (mOperationListener != null) {
            mOperationListener.onEdit(this);
        }
    }

    @Override
    protected void onTopClick() {
        if (mOperationListener != null) {
            mOperationListener.onTop(this);
        }
    }

    @Override
    protected void onTapped() {
        if (mOperationListener != null) {
            mOperationListener.onClick(this);
        }
    }

    public interface OperationListener {
        void onDeleteClick();

        void onEdit(BubbleTextView bubbleTextView);

        void onClick(BubbleTextView bubbleTextView);

        void onTop(BubbleTextView bubbleTextView);
    }
}
