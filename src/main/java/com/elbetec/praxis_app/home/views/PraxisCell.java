/*
 * Shows the user's chosen doctor as a home-list card with three blocks, of which setState shows
 * exactly one: a spinner while the account is not ready, a prompt to pick a doctor, or the
 * doctor's details. update takes one account value from the AccountSource subject on the main
 * thread and hands it to bindAccount, which fills the labels, photo, colleagues, links and
 * schedule rows and then picks the state. The detail block has a collapsible lower part;
 * toggleOpen switches the shared open flag and runs open or close, which set the target layout and
 * animate the root view's height toward it. The open flag is copied into the weakly referenced
 * ListInfoPraxis, and bindAccount reapplies it without animation on each bind.
 */
package com.elbetec.praxis_app.home.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.DoctorLink;
import com.elbetec.praxis_app.account.model.DoctorSchedule;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.home.ListInfoPraxis;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorGroupsActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.Icons;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import com.shamanland.fonticon.FontIconDrawable;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.ThemeManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PraxisCell extends CellWithMargin {
    private static final String TAG = "News";

    private Animation animation;
    private ImageView doctorPhoto;
    private TextLabel doctorName;
    private TextLabel doctorPosition;
    private TextLabel doctorAddresses;
    private DoctorIconButton phoneBtn;
    private LayoutNode loadingBlock;
    private LayoutNode colleagueLine;
    private LayoutNode noDoctorBlock;
    private LayoutNode closableBlock;
    private LayoutNode doctorBlock;
    private LayoutNode colleagueLo;
    private LayoutNode linksBlk;
    private LayoutNode scheduleBlk;

    private TextLabel colleagueListLbl;


    private List<LayoutNode> scheduleLines = new ArrayList<>();

    private DoctorOpenerButton openBtn;
    private DoctorIconButton colleagueBtn;

    private DoctorIconButton scheduleBtn;
    private DoctorIconButton homepageBtn;

    public Boolean open = false;

    /**
     * Builds the three state blocks in display order, each hidden except through setState, then
     * requests the first account value; the loading spinner stays visible until that value
     * arrives.
     */
    public PraxisCell(Context context) {
        super(context);

        contLo.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(24));

        //----------------------- установка загрузочного блока
        loadingBlock = new LayoutNode(context);
        contLo.appendChild(loadingBlock);
        loadingBlock.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(6));

        ProgressBar pb1 = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        pb1.setIndeterminate(true);
        // The measure function lets the layout take its size from the native progress bar view,
        // which has no fixed width or height set here.
        LayoutNode lo = new LayoutNode(pb1);
        lo.setMeasureFunction(new LayoutNode.ViewMeasureFunction(lo.view));
        loadingBlock.appendChild(lo);

        //---------------------- установка блока, показывающего информацию о выбранном враче
        createDoctorLayout(context);


        //---------------------- установка пустого блока, показывающего что врач не выбран
        noDoctorBlock = new LayoutNode(context);
        contLo.appendChild(noDoctorBlock);
        // Hidden at creation; only setState(NO_DOCTOR) makes it visible.
        noDoctorBlock.setDisplay(YogaDisplay.NONE);
        noDoctorBlock.setFlexDirection(YogaFlexDirection.COLUMN);
        noDoctorBlock.setAlignItems(YogaAlign.CENTER);

        TextLabel label = new TextLabel(context);
        label.setLabelText(AppHelper.getString("error_no_doctor_chosen"));
        noDoctorBlock.appendChild(label);
        label.setMaxWidth(DisplayUtils.dpToPxInt(300));
        label.setWidthPercent(100);
        label.applyStyles("label.darkColored.centered");

        GreenButton setdoctorBtn = new GreenButton(context);
        LayoutNode lo_setdoctor = new LayoutNode(setdoctorBtn);
        noDoctorBlock.appendChild(lo_setdoctor);
        setdoctorBtn.setCaption(AppHelper.getString("change_doctor"));
        lo_setdoctor.setMaxWidth(DisplayUtils.dpToPxInt(300));
        lo_setdoctor.setWidthPercent(100);
        lo_setdoctor.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(16));
        setdoctorBtn.setOnClickListener(this::openSettings);

        // The 300 ms animation is reused by both open and close, and each start retargets it
        // through setHeight.
        animation = new Animation();
        animation.setDuration(300);
        update();

    }

    /**
     * Reads the current account at click time rather than a cached doctor, so a null doctor simply
     * makes the button do nothing.
     */
    private void callDoctor(View view) {
        Account account = MyApplication.instance.getAccount();
        Doctor doctor = account.doctor;
        if (null != doctor)
            Doctor.call(getContext(), doctor.phone);
    }

    /**
     * The button rotation, the layout change and the flag flip run together so the icon direction,
     * the height and open always agree; the new value is then pushed to the list info so a later
     * bind restores the same state.
     */
    private void toggleOpen(View view) {
        if (open) {
            openBtn.rotateDown();
            close();
            open = !open;
        } else {
            openBtn.rotateUp();
            open();
            open = !open;
        }

        ListInfoPraxis info = listInfo != null ? listInfo.get() : null;
        if (info != null) {
            info.setOpen(open);
        }
    }

    /**
     * Held weakly so the cell does not keep the list info alive; toggleOpen checks both the
     * reference and its target for null.
     */
    public WeakReference< ListInfoPraxis> listInfo;

    private void close() {
        Log.d("PraxisCell", "close!");

        // Zero height collapses the clipped block, and the bottom padding drops from 24 dp to 16
        // dp minus the density scale, the same value used as the divider height; bindAccount uses
        // identical values for the closed state.
        closableBlock.setHeight(0);
        contLo.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(16) - DisplayUtils.getDensityScale());

        // Laying out with the view's current width yields the collapsed height of contLo, which
        // becomes the animation target; the animation starts from the height already in the root
        // view's layout params.
        rootLo.calculateLayout(rootLo.view.getWidth(), DisplayUtils.dpToPxInt(10));
        animation.setHeight(contLo.getLayoutHeight());

        rootLo.view.startAnimation(animation);
    }

    /**
     * Builds the doctor block: name, position and addresses beside a 70×90 dp photo, a divider, a
     * row with the phone button and the open toggle pushed right by a flex spacer, then the
     * collapsible block with colleagues, links and schedule sections, each headed by a divider.
     */
    private void createDoctorLayout(Context context) {

        doctorBlock = new LayoutNode(context);
        contLo.appendChild(doctorBlock);
        doctorBlock.setDisplay(YogaDisplay.NONE);
        doctorBlock.setFlexDirection(YogaFlexDirection.COLUMN);
        doctorBlock.setAlignItems(YogaAlign.STRETCH);

        LayoutNode topLo = new LayoutNode(context);
        doctorBlock.appendChild(topLo);
        topLo.setFlexDirection(YogaFlexDirection.ROW);
        topLo.setAlignItems(YogaAlign.FLEX_START);

        LayoutNode l = new LayoutNode(context);
        topLo.appendChild(l);
        l.setFlex(1);
        l.setFlexDirection(YogaFlexDirection.COLUMN);
        l.setAlignItems(YogaAlign.STRETCH);


        doctorName = new TextLabel(context);
        doctorName.applyStyles("label.header1.black");
        // The negative top margin pulls the header label up by 5 dp so its text lines up with the
        // top of the photo.
        doctorName.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(-5));
        l.appendChild(doctorName);

        doctorPosition = new TextLabel(context);
        doctorPosition.applyStyles("label.gray");
        doctorPosition.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(16));
        l.appendChild(doctorPosition);


        doctorAddresses = new TextLabel(context);
        doctorAddresses.applyStyles("label.black");
        l.appendChild(doctorAddresses);

        doctorPhoto = new ImageView(context);
        doctorPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutNode loPic = new LayoutNode(doctorPhoto);
        topLo.appendChild(loPic);
        loPic.setHeight(DisplayUtils.dpToPxInt(90));
        loPic.setWidth(DisplayUtils.dpToPxInt(70));
        loPic.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));

        LayoutNode line = new LayoutNode(context);
        line.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(16));
        line.setHeight(DisplayUtils.getDensityScale());
        ThemeManager.getInstance().applyStyle(line.view, ".darkLine");
        doctorBlock.appendChild(line);

        LayoutNode hl1 = new LayoutNode();
        hl1.setFlexDirection(YogaFlexDirection.ROW);
        doctorBlock.appendChild(hl1);

        phoneBtn = new DoctorIconButton(context);
        phoneBtn.setIcon("\ue0cd");
        phoneBtn.setOnClickListener(this::callDoctor);
        hl1.appendChild(new LayoutNode(phoneBtn));

        LayoutNode lBaseLo = new LayoutNode();
        lBaseLo.setFlex(1);
        hl1.appendChild(lBaseLo);

        openBtn = new DoctorOpenerButton(context);
        openBtn.setIcon("\ue313");
        openBtn.setOnClickListener(this::toggleOpen);
        hl1.appendChild(new LayoutNode(openBtn));

        // Сам блок, который будет анимируется
        closableBlock = new LayoutNode(context);
        ((ViewGroup) closableBlock.view).setClipChildren(true);

        // With clipping enabled, children of this block are cut off instead of drawn outside it
        // when its height is set to zero or shrinks during the animation.
        closableBlock.setFlexDirection(YogaFlexDirection.COLUMN);
        doctorBlock.appendChild(closableBlock);

        // -------------- Colleagues
        colleagueLine = new LayoutNode(context);
        colleagueLine.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(16));
        colleagueLine.setHeight(DisplayUtils.getDensityScale());
        ThemeManager.getInstance().applyStyle(colleagueLine.view, ".darkLine");
        closableBlock.appendChild(colleagueLine);

        colleagueBtn = new DoctorIconButton(context);
        colleagueBtn.setIcon("\ue853");
        colleagueBtn.setCaption(AppHelper.getString("praxis_info_doctor_colleagues"));

        LayoutNode lc = new LayoutNode(colleagueBtn);
        // Kept in a field so bindAccount can hide the colleague header along with its divider and
        // list when the doctor has no colleagues.
        colleagueLo = lc;
        closableBlock.appendChild(lc);

        colleagueListLbl = new TextLabel(context);
        colleagueListLbl.applyStyles("label.black");
        colleagueListLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(34));
        closableBlock.appendChild(colleagueListLbl);

        //-------------- Links
        LayoutNode line2 = new LayoutNode(context);
        line2.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(16));
        line2.setHeight(DisplayUtils.getDensityScale());
        ThemeManager.getInstance().applyStyle(line2.view, ".darkLine");
        closableBlock.appendChild(line2);

        homepageBtn = new DoctorIconButton(context);
        homepageBtn.setIcon("\ue894");
        homepageBtn.setCaption(AppHelper.getString("my_praxis_details_hompage"));
        homepageBtn.setOnClickListener(this::openPraxisWebsite);
        lc = new LayoutNode(homepageBtn);
        closableBlock.appendChild(lc);

        // Receives one DoctorLinkButton per doctor link; bindAccount creates and fills them.
        linksBlk = new LayoutNode(getContext());
        linksBlk.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(4));
        closableBlock.appendChild(linksBlk);

        //-------------- Schedule

        LayoutNode line3 = new LayoutNode(context);
        line3.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(16));
        line3.setHeight(DisplayUtils.getDensityScale());
        ThemeManager.getInstance().applyStyle(line3.view, ".darkLine");
        closableBlock.appendChild(line3);


        scheduleBtn = new DoctorIconButton(context);
        scheduleBtn.setIcon("\ue192");
        scheduleBtn.setCaption(AppHelper.getString("my_praxis_details_times"));

        lc = new LayoutNode(scheduleBtn);
        closableBlock.appendChild(lc);

        // Holds one row per schedule entry, each a fixed 90 dp day label and a flexible text
        // label, built in bindAccount.
        scheduleBlk = new LayoutNode();
        scheduleBlk.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(5));
        closableBlock.appendChild(scheduleBlk);
    }


    /**
     * Opens the practice URL with an ACTION_VIEW intent; if no installed app can handle it,
     * startActivity throws ActivityNotFoundException and a short toast is shown instead.
     */
    private void openPraxisWebsite(View view) {
        Account account = MyApplication.instance.getAccount();
        Doctor doctor = account.doctor;
        if (null == doctor)
            return;

        String url = doctor.getPraxisUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), AppHelper.getString("error_view_webpage_is_not_supported"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The settings screen is chosen by a string resource: only the exact value "true" for
     * doctors_with_groups selects the group-based activity, any other value keeps the plain doctor
     * settings.
     */
    private void openSettings(View view) {
        Class<?> settingsClass = SettingsDoctorActivity.class;
        String doctorsWithGroups = AppHelper.getString("doctors_with_groups");
        if (doctorsWithGroups.equals("true"))
            settingsClass = SettingsDoctorGroupsActivity.class;
        Intent intent = new Intent(getContext(), settingsClass);
        getContext().startActivity(intent);
    }

    /**
     * Animates the root view's layout height linearly between the height at start and the target
     * set through setHeight, requesting a new layout on every frame.
     */
    private class Animation extends android.view.animation.Animation {
        private float heightFrom;
        private float heightTo;

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams params = rootLo.view.getLayoutParams();

            // Example: from 200 px to 500 px at interpolated time 0.5 gives 200 + 300 × 0.5 = 350
            // px, truncated to int.
            params.height = (int) (heightFrom + (heightTo - heightFrom) * interpolatedTime);

            rootLo.view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        public void setHeight(float height) {
            heightTo = height;
        }

        @Override
        public void reset() {
            super.reset();
            heightFrom = rootLo.view.getLayoutParams().height;
        }
    }

    /**
     * A not-ready account shows the spinner and a missing doctor shows the prompt; otherwise every
     * detail view is filled before setState(DOCTOR) so the size is computed with the new content.
     */
    private void bindAccount(Account account) {
        Log.d(TAG, "update called!");

        if (account.isReady) {
            Doctor doc = account.doctor;
            if (null == doc) {
                setState(State.NO_DOCTOR);
            } else {
                Log.d(TAG, "setting  doctor to cell " + account.doctor.toString());

                String pic = doc.getImageLink();
                FontIconDrawable icon = Icons.getIcon("\ue853", DisplayUtils.dpToPxInt(70), R.color.primaryColor);
                // Any image link containing "missing.png" shows the font icon directly; other
                // links load through Glide with the same icon as placeholder, error and fallback
                // image.
                if (!pic.contains("missing.png")) {
                    RequestBuilder<Drawable> rd = Glide.with(getContext())
                            .load(pic);
                    rd.placeholder(icon).error(icon).fallback(icon).into(doctorPhoto);
                } else {
                    doctorPhoto.setImageDrawable(icon);
                }

                doctorName.setLabelText(doc.name);
                doctorName.dirty();
                doctorPosition.setLabelText(doc.position);
                doctorPosition.dirty();
                doctorAddresses.setLabelText(doc.getAllAddresses());
                doctorAddresses.dirty();

                phoneBtn.setCaption(doc.phone);

                // Colleague names are joined one per line and trimmed, so three colleagues A, B, C
                // become "A\nB\nC" with no trailing newline.
                if (doc.colleagues.size() != 0) {
                    colleagueLine.setDisplay(YogaDisplay.FLEX);
                    colleagueLo.setDisplay(YogaDisplay.FLEX);
                    colleagueListLbl.setDisplay(YogaDisplay.FLEX);

                    StringBuilder sb = new StringBuilder();
                    for (Colleague col : doc.colleagues) {
                        sb.append(col.name).append("\n");
                    }

                    colleagueListLbl.setLabelText(sb.toString().trim());
                } else {
                    colleagueLine.setDisplay(YogaDisplay.NONE);
                    colleagueLo.setDisplay(YogaDisplay.NONE);
                    colleagueListLbl.setDisplay(YogaDisplay.NONE);
                }


                // Link buttons are rebuilt only when the count changes; with equal counts the
                // existing buttons are reused and just receive new url and caption below, matched
                // by index.
                if (doc.links.size() != linksBlk.getChildCount()) {
                    linksBlk.removeChildren();
                    for (DoctorLink link : doc.links) {
                        DoctorLinkButton linkLo = new DoctorLinkButton(getContext());
                        linksBlk.appendChild(linkLo);
                    }
                }

                int n = 0;
                for (DoctorLink link : doc.links) {
                    DoctorLinkButton btn = (DoctorLinkButton) linksBlk.getChildAt(n);
                    btn.url = link.url;
                    btn.setCaption(link.caption);
                    n++;
                }

                // An empty link list hides the container so it does not leave its 4 dp top padding
                // behind.
                if (doc.links.size() == 0)
                    linksBlk.setDisplay(YogaDisplay.NONE);
                else
                    linksBlk.setDisplay(YogaDisplay.FLEX);

                // Rows and the scheduleLines list are rebuilt together, so scheduleLines stays
                // index-aligned with the children of scheduleBlk; with an unchanged count both are
                // reused.
                if (doc.schedule.size() != scheduleBlk.getChildCount()) {
                    scheduleBlk.removeChildren();
                    scheduleLines = new ArrayList<>();

                    for (DoctorSchedule schedule : doc.schedule) {
                        LayoutNode lo = new LayoutNode();
                        lo.setFlexDirection(YogaFlexDirection.ROW);
                        lo.setAlignItems(YogaAlign.FLEX_START);
                        scheduleBlk.appendChild(lo);

                        TextLabel tl1 = new TextLabel(getContext());
                        tl1.setWidth(DisplayUtils.dpToPxInt(90));
                        TextLabel tl2 = new TextLabel(getContext());
                        tl2.setFlex(1);
                        lo.appendChild(tl1);
                        lo.appendChild(tl2);
                        scheduleLines.add(lo);
                    }
                }

                // Child 0 of each row is the day label and child 1 the flexible text label,
                // following the append order above; the text has HTML entities unescaped before
                // display.
                n = 0;
                for (DoctorSchedule schedule : doc.schedule) {
                    LayoutNode lo = scheduleLines.get(n);

                    ((TextLabel) lo.getChildAt(0)).setLabelText(schedule.day);

                    ((TextLabel) lo.getChildAt(1)).setLabelText(StringHelper.unescapeEntities(schedule.text));
                    ((TextLabel) lo.getChildAt(1)).dirty();


                    n++;
                }

                // Reapplies the stored open state without animation, using the same height and
                // padding values as open and close, so a rebound cell matches its flag and button
                // direction.
                if (open) {
                    closableBlock.setHeightAuto();
                    contLo.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(24));
                    openBtn.setUp();
                } else {
                    closableBlock.setHeight(0);
                    contLo.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(16) - DisplayUtils.getDensityScale());
                    openBtn.setDown();
                }

                setState(State.DOCTOR);
            }
        } else {
            setState(State.LOADING);
        }
    }

    /**
     * Mirror of close: auto height restores the natural size of the closable block, and
     * applyToChildren is called after the layout pass and before the animation starts toward the
     * expanded contLo height.
     */
    private void open() {
        Log.d("PraxisCell", "open!");

        closableBlock.setHeightAuto();
        contLo.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(24));

        rootLo.calculateLayout(rootLo.view.getWidth(), DisplayUtils.dpToPxInt(10));
        animation.setHeight(contLo.getLayoutHeight());
        contLo.applyToChildren();

        rootLo.view.startAnimation(animation);
    }

    /**
     * Hides all three blocks first, then shows only the requested one, so no two blocks are ever
     * visible together; the size is recalculated at the current root width afterwards.
     */
    private void setState(State state) {
        loadingBlock.setDisplay(YogaDisplay.NONE);
        doctorBlock.setDisplay(YogaDisplay.NONE);
        noDoctorBlock.setDisplay(YogaDisplay.NONE);

        Log.d(TAG, "changing state to: " + state);

        switch (state) {
            case NO_DOCTOR:
                noDoctorBlock.setDisplay(YogaDisplay.FLEX);
                break;
            case DOCTOR:
                doctorBlock.setDisplay(YogaDisplay.FLEX);
                break;
            case LOADING:
                loadingBlock.setDisplay(YogaDisplay.FLEX);
                break;
        }
        calcSize((int) rootLo.getLayoutWidth());
    }

    /**
     * take(1) consumes only the first value the subject emits and then completes, so each call,
     * including each reloadDoctor, makes one fresh subscription and binds once; binding runs on
     * the main thread because it changes views.
     */
    private synchronized void update() {
        AccountSource as = ServiceLocator.getInstance().getService(AccountSource.class);
        as.getSubject().take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(
                (account) -> {
                    bindAccount(account);
                },
                (err) -> {
                    Log.e(TAG, "error on update praxis cell: " + err.getMessage());
                    err.printStackTrace();
                },
                () -> {
                }
        );

    }


    private enum State {LOADING, DOCTOR, NO_DOCTOR}

    /**
     * Lets callers re-read the account, for example after the doctor was changed in settings; each
     * call triggers a new bind.
     */
    public void reloadDoctor() {
        update();
    }
}
