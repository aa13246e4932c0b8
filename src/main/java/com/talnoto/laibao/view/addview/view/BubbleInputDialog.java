/*
 * Dialog that edits a BubbleTextView's text and picks a text colour from a row of swatches.
 * onCreate builds the whole layout in code, onStart fills the input from the bubble given by
 * setBubbleTextView, and the OK button hands the bubble, the text and the chosen resource id to
 * the CompleteCallBack before dismissing. Both setters need to be called before OK is tapped; if
 * either is missing, OK only dismisses.
 */
package com.talnoto.laibao.view.addview.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talnoto.laibao.R;
import com.talnoto.laibao.util.Display;

/**
 * Asks for a bubble's text and colour. The colour handed to CompleteCallBack is a colour resource
 * id.
 */
public class BubbleInputDialog extends Dialog {
    /**
     * Colour resource ids, one swatch each, laid out left to right in this order.
     */
    private static final int[] COLORS = {android.R.color.white, android.R.color.black, R.color.red,
            android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark};
    private EditText mInput;
    /**
     * White until a swatch is tapped; onStart does not reset it, so a dialog shown again keeps the
     * last pick.
     */
    private int mColor = android.R.color.white;
    private BubbleTextView mBubbleTextView;
    private CompleteCallBack mCompleteCallBack;

    public BubbleInputDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("输入文字");
        int pad = Display.dpTopx(12);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        mInput = new EditText(getContext());
        root.addView(mInput);
        LinearLayout colors = new LinearLayout(getContext());
        // color is final so that each click listener keeps its own resource id.
        for (final int color : COLORS) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(ContextCompat.getColor(getContext(), color));
            // Width 0 with weight 1 shares the row equally among the six swatches.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Display.dpTopx(32), 1);
            lp.setMargins(pad / 4, pad, pad / 4, pad);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The resource id is what gets stored; the input text only previews the
                    // resolved colour.
                    mColor = color;
                    mInput.setTextColor(ContextCompat.getColor(getContext(), color));
                }
            });
            colors.addView(swatch, lp);
        }
        root.addView(colors);
        Button ok = new Button(getContext());
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at tap time; with no bubble or no callback, the tap only
                // dismisses.
                if (mCompleteCallBack != null && mBubbleTextView != null) {
                    mCompleteCallBack.onComplete(mBubbleTextView, mInput.getText().toString(), mColor);
                }
                dismiss();
            }
        });
        root.addView(ok);
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mBubbleTextView != null) {
            // onStart runs on every show, so the input always starts from the bubble's current
            // text with the cursor at its end.
            mInput.setText(mBubbleTextView.getText());
            mInput.setSelection(mInput.length());
        }
    }

    public void setBubbleTextView(BubbleTextView bubbleTextView) {
        mBubbleTextView = bubbleTextView;
    }

    public void setCompleteCallBack(CompleteCallBack completeCallBack) {
        mCompleteCallBack = completeCallBack;
    }

    public interface CompleteCallBack {
        void onComplete(View bubbleTextView, String str, int color);
    }
}
