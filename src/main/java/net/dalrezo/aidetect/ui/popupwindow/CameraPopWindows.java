/*
 * A popup of three camera toggles: fuzzy detection, shake detection and flash. Each toggle's
 * selected state is loaded from SPUtils when the popup is built. A tap on its row flips the state
 * and stores it under the same key ("fuzzyTest", "shakeTest", "FLASHLIGHT"). The listener, if one
 * is set, is then told the new value. showPopupWindow opens or closes the popup against an anchor
 * view, and taps before a listener is set are still stored.
 */
package net.dalrezo.aidetect.ui.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import net.dalrezo.aidetect.R;
import net.dalrezo.aidetect.utils.SPUtils;

/**
 * 相机设置弹窗：模糊检测、抖动检测、闪光灯
 */
public class CameraPopWindows extends PopupWindow {

    private Context context;
    private View conentView;
    private ImageView shakeTest;
    private ImageView fuzzyTest;
    private ImageView ivFlash;

    /**
     * Optional, and each click handler checks it for null, so it may be set or replaced at any
     * time; it is called only after the new state has been stored.
     */
    private OnCameraSettingListener listener;

    public void setOnCameraSettingListener(OnCameraSettingListener listener) {
        this.listener = listener;
    }

    public CameraPopWindows(final Activity context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout root's own size params are not applied; the
        // popup's width and height are set explicitly below.
        conentView = inflater.inflate(R.layout.popwin_share, null);
        context.getWindowManager().getDefaultDisplay().getHeight();
        // The popup is half the display width less 100 px; for example, a 1080 px wide display
        // gives 1080 / 2 - 100 = 440 px.
        int w = context.getWindowManager().getDefaultDisplay().getWidth();
        // 设置弹出窗体的View
        this.setContentView(conentView);
        // 设置弹出窗体的宽
        this.setWidth(w / 2 - 100);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // Focusable plus outside-touchable lets a touch outside the popup close it.
        this.setOutsideTouchable(true);
        this.update();
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimTools);
        // Click listeners go on these whole rows, so tapping anywhere on a row toggles it, while
        // the ImageViews below only show the state through setSelected.
        LinearLayout fuzzyTestLayout = conentView.findViewById(R.id.add_task_layout);
        LinearLayout shakeTestLayout = conentView.findViewById(R.id.team_member_layout);
        LinearLayout flash = conentView.findViewById(R.id.ll_flash);
        shakeTest = conentView.findViewById(R.id.shake_iv);
        fuzzyTest = conentView.findViewById(R.id.fuzzy_iv);
        ivFlash = conentView.findViewById(R.id.iv_flash);

        // Shake and fuzzy detection count as on when nothing has been stored yet, because of the
        // true default.
        if (SPUtils.getInstance(context).getBoolean("shakeTest", true)) {
            shakeTest.setSelected(true);
        } else {
            shakeTest.setSelected(false);
        }
        if (SPUtils.getInstance(context).getBoolean("fuzzyTest", true)) {
            fuzzyTest.setSelected(true);
        } else {
            fuzzyTest.setSelected(false);
        }
        // Flash is read with SPUtils' no-default overload, unlike the two toggles above.
        if (SPUtils.getInstance(context).getBoolean("FLASHLIGHT")) {
            ivFlash.setSelected(true);
        } else {
            ivFlash.setSelected(false);
        }
        //模糊检测开关
        fuzzyTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is flipped first and the same value is stored, so the listener reads
                // isSelected() and gets the state that was just saved.
                if (fuzzyTest.isSelected()) {
                    fuzzyTest.setSelected(false);
                    SPUtils.getInstance(context).put("fuzzyTest", false);
                } else {
                    fuzzyTest.setSelected(true);
                    SPUtils.getInstance(context).put("fuzzyTest", true);
                }
                if (listener != null) {
                    listener.onFuzzyTest(fuzzyTest.isSelected());
                }
            }
        });

        //抖动检测
        shakeTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shakeTest.isSelected()) {
                    shakeTest.setSelected(false);
                    SPUtils.getInstance(context).put("shakeTest", false);
                } else {
                    shakeTest.setSelected(true);
                    SPUtils.getInstance(context).put("shakeTest", true);
                }
                if (listener != null) {
                    listener.onShakeTest(shakeTest.isSelected());
                }
            }
        });

        //闪光灯开关
        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivFlash.isSelected()) {
                    ivFlash.setSelected(false);
                    SPUtils.getInstance(context).put("FLASHLIGHT", false);
                } else {
                    ivFlash.setSelected(true);
                    SPUtils.getInstance(context).put("FLASHLIGHT", true);
                }
                if (listener != null) {
                    listener.onFlashlight(ivFlash.isSelected());
                }
            }
        });


    }

    /**
     * 显示popupWindow，已显示时关闭
     */
    public void showPopupWindow(View parent) {
        // Calling this again while the popup is showing closes it. When shown, it sits 360 px left
        // of and 20 px below the anchor's bottom-left corner.
        if (!this.isShowing()) {
            this.showAsDropDown(parent, -360, 20);
        } else {
            this.dismiss();
        }
    }
}
