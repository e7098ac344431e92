/*
 * Builds a popup menu from a fixed layout that opens above an anchor view and sends its five image
 * buttons to map features: the show-all toggle, route choice, starting or stopping positioning
 * with track recording, running an UpdateTask, and the backup dialog. The constructor calls
 * setRootViewId, which inflates the root and wires the shared click listener, so the buttons exist
 * before show is called. show measures the root and the close icon, works out the screen offsets,
 * attaches a grow animation and opens the window. Most actions dismiss the popup afterwards;
 * show-all keeps it open, and its icon follows the show-all state through a registered listener.
 */
package com.norrinor.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norrinor.net.UpdateTask;
import com.norrinor.utils.Backup;

import java.util.concurrent.Executors;

/**
 * 更多功能类
 */
public class MoreFounction extends PopupWindows {

    /**
     * Animation choices read by setAnimationStyle; ANIM_AUTO picks left, center or right from the
     * x position.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    public static final int ANIM_AUTO = 5;

    /**
     * Child view with id morefounction; show attaches the grow animation to this child rather than
     * to the whole root.
     */
    private View MFLayoutView;//根布局
    /**
     * Measured on the first show and kept while nonzero, so later shows reuse the first width, and
     * a nonzero value set beforehand is never overwritten.
     */
    protected int rootWidth = 0;
    private Context mContext;
    private Backup backup;

    //控件
    private ImageView mShowAll;
    private ImageView mRouteManagev;
    private ImageView mPositionv;
    private ImageView mWebv;
    private ImageView mBackup;

    /**
     * Read only by setAnimationStyle; the constructor sets it to ANIM_AUTO.
     */
    protected int mAnimStyle;//动画类型
    protected LayoutInflater mInflater;
    /**
     * Reset to false at the start of every show.
     */
    protected boolean mDidAction;

    /**
     * 构造器
     *
     * @param context
     */
    public MoreFounction(final Context context) {
        super(context);
        mContext = context;
        mAnimStyle = ANIM_AUTO;
        // mInflater must be assigned before setRootViewId below, because that method inflates
        // through it.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Created once per popup and reused by every tap on the backup button.
        backup=new Backup(mContext);

        // Besides inflating, this binds the button listener and registers the show-all state
        // listener on MainMapview's show-all object.
        setRootViewId(R.layout.morebuttonlayout);

        // Only valid after setRootViewId, since mRootView is assigned there.
        MFLayoutView = mRootView.findViewById(R.id.morefounction);
        //关闭
        View morefounctionClose = mRootView.findViewById(R.id.morefounctionClose);
        // The close button only dismisses; it triggers no feature.
        morefounctionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                dismiss();
            }
        });

    }

    /**
     * 显示窗口在锚点之上
     *
     * @param anchor 锚视图
     */
    public void show(View anchor) {
        preShow();

        mDidAction = false;

        int xPos, yPos;

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchor.getWidth(), location[1] + anchor.getHeight());

        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));//可根据内容自适应布局大小
        // The root is measured before it is shown because its height is needed to place the popup
        // above the anchor.
        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootHeight = mRootView.getMeasuredHeight();

        // Only the first show measures the width; later calls keep the stored value.
        if (rootWidth == 0) {
            rootWidth = mRootView.getMeasuredWidth();
        }

        // The width is needed because Gravity.RIGHT makes xPos an offset from the screen's right
        // edge.
        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

        //显示X按钮
        ImageView datamangerCloseimageView = (ImageView) mRootView.findViewById(R.id.morefounctionClose);

        //代码控制View大小
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED specs let the close icon report its natural height, which the yPos formula
        // uses as the overlap with the anchor.
        datamangerCloseimageView.measure(w, h);
        int IconHeight = datamangerCloseimageView.getMeasuredHeight();
        //在右下方显示
        xPos = (screenWidth - anchorRect.right);
        // With TOP|RIGHT gravity, xPos (set just above) is the distance from the screen's right
        // edge, so the popup's right edge lines up with the anchor's. For example, screen 1080 and
        // anchor right 1000 give 80. yPos counts from the top and puts the popup above the anchor,
        // overlapping it by the icon height: anchor top 1500, rootHeight 600 and icon height 100
        // give 1000.
        yPos = (anchorRect.top - rootHeight + IconHeight);


        //动画设置
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.grow_from_bottomright_to_topleft);
        // setAnimation only attaches the animation, and it starts when the child is next drawn,
        // which happens as the window opens.
        MFLayoutView.setAnimation(animation);

        // TOP|RIGHT gravity makes xPos and yPos offsets from the screen's top-right corner,
        // matching how they were computed.
        mWindow.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, xPos, yPos);
    }

    /**
     * 设置动画类型
     *
     * @param mAnimStyle 动画样式
     */
    public void setAnimStyle(int mAnimStyle) {
        // Only stores the value; it has effect when setAnimationStyle reads it.
        this.mAnimStyle = mAnimStyle;
    }

    /**
     * 设置根布局
     *
     * @param layoutResID 根布局ID
     */
    public void setRootViewId(int layoutResID) {
        // Inflating with a null parent drops the layout params of the XML root, which is why
        // WRAP_CONTENT params are set again below.
        mRootView = (ViewGroup) mInflater.inflate(layoutResID, null);
        setContentView(mRootView);
        // The method looks up its buttons on mRootView, not on its parameter, so mRootView must
        // already be assigned at this point.
        setDataTypeListener(mRootView);

        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    //按钮功能
    public void setDataTypeListener(View containervView) {
        // One listener instance serves all five buttons and dispatches on the view id.
        myDataTypeClickListener listener = new myDataTypeClickListener();

        mShowAll = (ImageView) mRootView.findViewById(R.id.showall);
        mRouteManagev = (ImageView) mRootView.findViewById(R.id.routemanege);
        mPositionv = (ImageView) mRootView.findViewById(R.id.position);
        mWebv = (ImageView) mRootView.findViewById(R.id.web);
        mBackup = (ImageView) mRootView.findViewById(R.id.backup);

        mShowAll.setOnClickListener(listener);
        mRouteManagev.setOnClickListener(listener);
        mPositionv.setOnClickListener(listener);
        mWebv.setOnClickListener(listener);
        mBackup.setOnClickListener(listener);

        // On each state change the show-all icon switches between ic_show2 when shown and ic_show1
        // when hidden.
        MainMapview.GetShowAll().SetOnStatueChangeListener(new ShowPoints.OnStatueChangeListener() {
            @Override
            public void Staute(boolean show) {
                if (show) {
                    mShowAll.setImageResource(R.drawable.ic_show2);
                } else {
                    mShowAll.setImageResource(R.drawable.ic_show1);
                }
            }
        });

    }

    //按钮监听器
    private final class myDataTypeClickListener implements View.OnClickListener {
        public void onClick(View containerView) {
            // Ids not listed fall through and do nothing.
            switch (containerView.getId()) {
                case R.id.backup:
                    backup.show();
                    dismiss();
                    break;
                case R.id.showall: {
                    // The popup is not dismissed here, so the user sees the icon change that the
                    // state listener makes.
                    MainMapview.GetShowAll().SwitchStatus();
                    break;
                }
                case R.id.routemanege: {
                    MainMapview.GetChooseRoute().Show();
                    dismiss();
                    break;
                }
                case R.id.position:
                    // Positioning works as a toggle. When it is on, any active track is saved
                    // before positioning stops, so the last recorded points are kept. When it is
                    // off, positioning starts first and a track is opened only if none is open
                    // already.
                    if (MainMapview.GetPosition().GetStatus()) {//正在定位
                        if (MainMapview.GetRouteRecord().GetStatus()) {//正在记录轨迹
                            MainMapview.GetRouteRecord().Save();//保存轨迹
                        }
                        MainMapview.GetPosition().StopPosition();//停止定位
                    } else {
                        MainMapview.GetPosition().StartPosition();//开始定位
                        if (!MainMapview.GetRouteRecord().GetStatus()) {//没记录轨迹
                            MainMapview.GetRouteRecord().Open();//开始保存轨迹
                        }
                    }
                    dismiss();
                    break;
                // Each tap creates a new cached thread pool and runs UpdateTask(0) on it with an
                // empty argument array.
                case R.id.web:
                    (new UpdateTask(0)).executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
                    dismiss();
                    break;
            }

        }
    }

    /**
     * 设置弹出动画
     *
     * @param screenWidth   屏幕宽度
     * @param requestedX    弹出显示的X坐标
     * @param onTop         显示在锚按钮的顶部还是底部
     */
    private void setAnimationStyle(int screenWidth, int requestedX,
                                   boolean onTop) {
        int arrowPos = requestedX;
        // When onTop is true a PopUp style is chosen, otherwise a PopDown style; a mAnimStyle
        // value not listed here leaves the window's style unchanged.
        switch (mAnimStyle) {
            case ANIM_GROW_FROM_LEFT:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;

            case ANIM_GROW_FROM_RIGHT:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;
            case ANIM_GROW_FROM_CENTER:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;
            case ANIM_REFLECT:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
                break;
            case ANIM_AUTO:
                // With a screen width of 1080 the limits are 270 and 810: x=270 gives Left, x=500
                // gives Center, and x=810 or more gives Right.
                if (arrowPos <= screenWidth / 4) {
                    mWindow
                            .setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth / 4
                        && arrowPos < 3 * (screenWidth / 4)) {
                    mWindow
                            .setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
                                    : R.style.Animations_PopDownMenu_Center);
                } else {
                    mWindow
                            .setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
                                    : R.style.Animations_PopDownMenu_Right);
                }

                break;
        }
    }

}
