/*
 * Shows a full-width sheet at the bottom of the screen with buttons to take a photo, pick from
 * local photos, or cancel. onCreate sets up the window and points all three buttons at this
 * dialog, and onClick forwards each tap to its listener, skipping any that is null. Set listeners
 * before showing the dialog. Cancel, or a touch that no view consumes, closes the dialog.
 */
package com.qualeno.small.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.qualeno.small.R;

/**
 * 底部弹出的选择列表
 */

public class PhotoDialog extends Dialog implements View.OnClickListener{

    private String photographText;//拍照文字
    private String localPhotosText;//本地相册文字
    private String cancelText;//取消文字
    private View.OnClickListener photographListener;//拍照按钮监听
    private View.OnClickListener localPhotosListener;//本地相册按钮监听
    private View.OnClickListener cancelListener;//取消按钮监听
    private Button photographButton,localPhotosButton,cancelButton;//拍照，本地相册，取消

    public PhotoDialog(Context context) {
        super(context, R.style.dialogFullscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_bottom);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Assigning the field replaces every flag already on the window with FLAG_DIM_BEHIND
        // alone; with dimAmount 0.5 the content behind is darkened to half brightness.
        attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attributes.dimAmount = 0.5f;
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(attributes);
        // The sheet spans the full screen width and is only as tall as its buttons, and the
        // gravity above pins it to the bottom.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        photographButton = findViewById(R.id.photographBtn);
        localPhotosButton = findViewById(R.id.localPhotosBtn);
        cancelButton=findViewById(R.id.cancelBtn);
        // A custom label replaces the layout's text only when it is non-empty, so null or "" keeps
        // the default.
        if(!TextUtils.isEmpty(photographText)){
            photographButton.setText(photographText);
        }
        if(!TextUtils.isEmpty(localPhotosText)){
            localPhotosButton.setText(localPhotosText);
        }
        if(!TextUtils.isEmpty(cancelText)){
            cancelButton.setText(cancelText);
        }
        cancelButton.setOnClickListener(this);
        photographButton.setOnClickListener(this);
        localPhotosButton.setOnClickListener(this);
    }

    //触屏消失
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.photographBtn) {
            if (photographListener != null) {
                photographListener.onClick(v);
            }
        } else if (id == R.id.localPhotosBtn) {
            if (localPhotosListener != null) {
                localPhotosListener.onClick(v);
            }
        } else if (id == R.id.cancelBtn) {
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
            // Only cancel dismisses here, after its listener runs; the photo and album buttons
            // leave the dialog open unless their listeners dismiss it.
            dismiss();
        }
    }

    public void setPhotographListener(View.OnClickListener listener) {
        this.photographListener = listener;
    }

    public void setLocalPhotosListener(View.OnClickListener listener) {
        this.localPhotosListener = listener;
    }
}
