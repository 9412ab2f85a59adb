/*
 * Runs hardware tests and shows device information on four pages (CPU, memory, storage, and a
 * ranking screen opened from the screen button). A click on a page button stores its view id in
 * curPushViewId, and updateUIButtonPush redraws that page from saved history. The two operation
 * buttons then start the page's test, usually after a confirmation dialog, with busylock holding
 * every button off until a result arrives. Progress, log lines and results reach the UI as
 * Messages that the CallBack* methods post to handler, so they can be sent from any thread;
 * handler updates the views and saves the page's history through Helper. Network replies come back
 * through onResponse, routed by a type string.
 */
package org.soldanex.memory;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.soldanex.memory.adapter.ResultContent;
import org.soldanex.memory.adapter.ResultListViewAdapter;

/**
 * Serves as the click listener for the four page buttons and as the receiver for OkHttpUtils
 * replies.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, OkHttpUtils.OnResponseCallBack {

    private static final String TAG = "EPC(>_<)";
    /**
     * Each type string is sent with its request and returned with the reply, so onResponse can
     * tell the replies apart.
     */
    private static final String messageType_GetAnnouncement = "getAnnouncement";
    private static final String messageType_GetReplaceSoc = "replaceSoc";
    private static final String messageType_Androidos = "androidos";
    private static final String messageType_GetToken = "getToken";
    private Button btnBustCPU;
    private Button btnBustEMMC;
    private Button btnBustMemory;
    private Button btnScreenInfo;
    private Button btnOp1;
    private Button btnOp2;
    private TextView tvStatus;
    private TextTextureView tvContent;
    private ListView avListView;
    private ListView avListViewTitle;
    List<ResultContent> avContents = new ArrayList<ResultContent>();
    /**
     * View id of the selected page button, or 0 before the first click; it picks what the
     * operation buttons do and which history slots are read and written.
     */
    private int curPushViewId = 0;
    /**
     * The page shown before the latest click; the screen button restores it.
     */
    private int lastPushViewId = 0;
    private TextView tvPrg;
    private ProgressBar progressBar;
    private UpdateService updateService;
    /**
     * True while the ranking screen opened from here is showing, so onPause does not end the
     * process.
     */
    private boolean willGotoRank = false;

    Context mContext;

    @Override
    protected void onPause() {
        super.onPause();
        // Once any page other than storage is selected, leaving the activity calls
        // quitNotification and, unless the ranking screen is being opened, ends the whole process;
        // before the first click nothing happens here.
        if (curPushViewId != 0 && curPushViewId != R.id.buttonDISK) {
            quitNotification();
            if (!willGotoRank)
                System.exit(0);
        }
    }

    @Override
    public void onBackPressed() {
        quitNotification();
        super.onBackPressed();
    }

    String getScreenInfo() {
        Display disp = getWindowManager().getDefaultDisplay();
        Point outp = new Point();
        // getRealSize gives the full display size, including areas covered by system bars.
        disp.getRealSize(outp);
        return "真实分辨率：\n" + outp.x + " x " + outp.y;
    }

    String getSysInfo() {
        return Build.VERSION.RELEASE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new UpdateService is created and asked for an update on every resume, not only the
        // first.
        updateService = new UpdateService(this);
        updateService.requestUpdate();
        if (willGotoRank) {
            willGotoRank = false;
            updateUIButtonPush();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        willGotoRank = false;
        // permitAll stops StrictMode from flagging disk and network work on the main thread; this
        // class reads /proc files and runs shell commands there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_main);

        Helper.setStoragePath(getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TextView tvVer = (TextView) findViewById(R.id.textViewVersion);
        tvVer.setText("版本：V2.1.3_uni");

        btnBustCPU = (Button) findViewById(R.id.buttonCPU);
        btnBustCPU.setOnClickListener(this);
        btnBustEMMC = (Button) findViewById(R.id.buttonDISK);
        btnBustEMMC.setOnClickListener(this);
        btnBustMemory = (Button) findViewById(R.id.buttonMEM);
        btnBustMemory.setOnClickListener(this);
        btnScreenInfo = (Button) findViewById(R.id.buttonSCREEN);
        btnScreenInfo.setOnClickListener(this);
        // The listeners set here on btnOp1 and btnOp2 are replaced below, so those two buttons
        // never reach onClick and never change curPushViewId.
        btnOp1 = (Button) findViewById(R.id.buttonTEST1);
        btnOp1.setOnClickListener(this);
        btnOp2 = (Button) findViewById(R.id.buttonTEST2);
        btnOp2.setOnClickListener(this);
        tvStatus = (TextView) findViewById(R.id.textViewSTATUS);
        tvStatus.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvContent = (TextTextureView) findViewById(R.id.surfaceViewCONTENT);
        avListView = (ListView) findViewById(R.id.lv_resultlist);
        ResultListViewAdapter adapter = new ResultListViewAdapter(avContents, this);
        avListView.setAdapter(adapter);

        // A second ListView with one fixed row, using the same adapter class, acts as the column
        // header for the result list.
        avListViewTitle = (ListView) findViewById(R.id.lv_resultlistTitle);
        ResultContent rcTile = new ResultContent();
        rcTile.setItem("项目");
        rcTile.setValueData("数值");
        rcTile.setDelta("系数");
        List<ResultContent> listt = new ArrayList<ResultContent>();
        listt.add(rcTile);
        avListViewTitle.setAdapter(new ResultListViewAdapter(listt, this));


        tvPrg = (TextView) findViewById(R.id.textViewPRGBAR);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        tvContent.setText(getString(R.string.defaulttxt));
        btnOp1.setVisibility(View.INVISIBLE);
        btnOp1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClickRun1 switches on the curPushViewId field itself, so the argument has no
                // effect.
                onClickRun1(curPushViewId);
            }
        });
        btnOp2.setVisibility(View.INVISIBLE);
        btnOp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRun2(curPushViewId);
            }
        });

        // Hands the activity object to the native side before anything else is queued.
        stringFromJNI(mContext);
        // After 233 ms, handler logs a greeting, loads the last memory test result if one exists,
        // and lists the screen and OS details.
        handler.sendEmptyMessageDelayed(JNIMethodPost.STATUS_SHOWMEMORYRESULT,233);
        // The reply replaces the text shown in tvContent.
        OkHttpUtils.getAnnouncement(messageType_GetAnnouncement, this, this, messageType_GetAnnouncement);
    }


    /**
     * The buttons come back only when handler processes a STATUS_RESULTTEXT message, so a test
     * that never reports a result leaves them all disabled.
     */
    private void busylock(boolean busy) {
        btnBustCPU.setEnabled(!busy);
        btnBustMemory.setEnabled(!busy);
        btnBustEMMC.setEnabled(!busy);
        btnScreenInfo.setEnabled(!busy);
        btnOp1.setEnabled(!busy);
        btnOp2.setEnabled(!busy);
    }

    /**
     * The label repeats the value with a percent sign, e.g. 42 gives "42%".
     */
    private void setPrgbar(int prgsize) {
        progressBar.setProgress(prgsize);
        tvPrg.setText(prgsize + "%");
    }

    /**
     * Both operation handlers clear the result list first, so rows from history vanish as soon as
     * a test is chosen. On the CPU page this starts at once without a dialog; on the storage page
     * it asks first and passes true to bustEMMC; the memory and screen pages do nothing here.
     */
    private void onClickRun2(int id) {

        avContents.clear();
        ResultListViewAdapter adapter = (ResultListViewAdapter) avListView.getAdapter();
        adapter.notifyDataSetChanged();


        switch (curPushViewId) {
            case R.id.buttonCPU:
                busylock(true);
                bustCPU("");
                break;
            case R.id.buttonMEM:
                break;
            case R.id.buttonSCREEN:
                break;
            case R.id.buttonDISK:
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setIcon(R.drawable.icon);
                adb.setTitle(R.string.btnDISK2);
                adb.setMessage(R.string.btnDISK2Pop);
                adb.setPositiveButton("开始", new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        busylock(true);
                        bustEMMC(true);
                    }
                });
                adb.setNegativeButton("放弃", null);
                adb.show();
                break;
        }
    }

    /**
     * Every case asks for confirmation first; the negative button has no listener, so it only
     * closes the dialog.
     */
    private void onClickRun1(int id) {
        avContents.clear();
        ResultListViewAdapter adapter = (ResultListViewAdapter) avListView.getAdapter();
        adapter.notifyDataSetChanged();

        switch (curPushViewId) {
            case R.id.buttonCPU:
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setIcon(R.drawable.icon);
                adb.setTitle(R.string.btnCPU2);
                adb.setMessage(R.string.btnCPU2Pop);
                adb.setPositiveButton("开始", new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        busylock(true);
                        bustCPUExam();
                    }
                });
                adb.setNegativeButton("放弃", null);
                adb.show();
                break;
            case R.id.buttonMEM:
                // Java switch cases share one scope, so adb declared in the CPU case is reused
                // here.
                adb = new AlertDialog.Builder(this);
                adb.setIcon(R.drawable.icon);
                adb.setTitle(R.string.btnMEM);
                adb.setMessage(R.string.btnMEMPop);
                adb.setPositiveButton("开始", new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        busylock(true);
                        bustMemory();
                        // The first free-memory report comes one second after the test starts, and
                        // then repeats every minute. A chain left by an earlier run is dropped first.
                        handler.removeMessages(JNIMethodPost.STATUS_SHOWMEMORY);
                        handler.sendEmptyMessageDelayed(JNIMethodPost.STATUS_SHOWMEMORY, 1000);
                    }
                });
                adb.setNegativeButton("放弃", null);
                adb.show();
                break;
            case R.id.buttonDISK:
                adb = new AlertDialog.Builder(this);
                adb.setIcon(R.drawable.icon);
                adb.setTitle(R.string.btnDISK1);
                adb.setMessage(R.string.btnDISK1Pop);
                adb.setPositiveButton("开始", new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        busylock(true);
                        bustEMMC(false);
                    }
                });
                adb.setNegativeButton("放弃", null);
                adb.show();
                break;
        }
    }

    /**
     * Calls getRealMetrics through reflection and returns the real display height minus the height
     * the app gets, e.g. 2340 - 2200 gives 140 pixels. Any exception leaves the result at 0.
     */
    public static int getVirtualBarHeight(Context context) {
        int vh = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            vh = dm.heightPixels - display.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vh;
    }

    /**
     * Sizes are turned into MB with integer division, e.g. 3221225472 bytes / 1024 / 1024 gives
     * 3072. The text goes through CallBackLogtxt, so it appears when handler processes the
     * message.
     */
    void showMemory() {
        String msg = "";
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long avl = mi.availMem / 1024 / 1024;
        boolean low = mi.lowMemory;
        long th = mi.threshold / 1024 / 1024;
        long total = mi.totalMem / 1024 / 1024;
        msg = "系统报告可用：\n" + avl + "MB /" + total + "MB";
        CallBackLogtxt(msg);
    }

    long getFreeSpace() {
        return Helper.getFreeSpaceAuto();
    }

    /**
     * Message.obtain reuses a pooled Message bound to handler; handler reads the value back under
     * the key "pos".
     */
    void CallBackProgressChange(int prg) {
        Message msg = Message.obtain(handler, JNIMethodPost.STATUS_PROGRESSCHANGE.intValue());
        Bundle bd = new Bundle();
        bd.putInt("pos", prg);
        msg.setData(bd);
        msg.sendToTarget();
    }

    void CallBackProgressTextChange(String txt) {
        Message msg = Message.obtain(handler, JNIMethodPost.STATUS_PROGRESSTXT.intValue());
        Bundle bd = new Bundle();
        bd.putString("text", txt);
        msg.setData(bd);
        msg.sendToTarget();
    }

    /**
     * This form always clears the old rows, which also makes handler save the text as the page's
     * result history.
     */
    void CallBackFinish(String txt, String exdata) {
        Message msg = Message.obtain(handler, JNIMethodPost.STATUS_RESULTTEXT.intValue());
        Bundle bd = new Bundle();
        bd.putString("resultText", txt);
        bd.putString("extradata", exdata);
        bd.putBoolean("clearold", true);
        msg.setData(bd);
        msg.sendToTarget();
    }

    void CallBackFinish(String txt, String exdata, boolean clearOld) {
        Message msg = Message.obtain(handler, JNIMethodPost.STATUS_RESULTTEXT.intValue());
        Bundle bd = new Bundle();
        bd.putString("resultText", txt);
        bd.putString("extradata", exdata);
        bd.putBoolean("clearold", clearOld);
        msg.setData(bd);
        msg.sendToTarget();
    }

    void CallBackLogtxt(String txt) {
        Message msg = Message.obtain(handler, JNIMethodPost.STATUS_LOGTEXT.intValue());
        Bundle bd = new Bundle();
        bd.putString("text", txt);
        msg.setData(bd);
        msg.sendToTarget();
    }

    /**
     * Replies are routed by type; any unknown type is added to the status log.
     */
    @Override
    public void onResponse(String json, String type) {
        if (type.equals(messageType_GetAnnouncement)) {
            tvContent.setText(json);
        } else if (type.equals(messageType_GetReplaceSoc)) {
            // The stored name is rewritten only when the reply differs from it, and the CPU page
            // is redrawn only if it is the page showing.
            String last = Helper.LoadHistorySpecial();
            if (!last.equals(json)) {
                Helper.WriteHistorySpecialCPUName(json);
                if (curPushViewId == R.id.buttonCPU)
                    updateCPUPage();

            }
        } else if (type.equals(messageType_Androidos)) {
            // Appends an OS version row without clearing the rows already shown.
            CallBackFinish("真实安卓版本：\n" + json, "", false);
        } else {
            CallBackLogtxt(json);
        }
    }

    /**
     * Reads the text as pairs of lines, item then value, where a value may hold "value||delta".
     * For example "A\n12||1.5\nB\n8" gives rows (A, 12, 1.5) and (B, 8, empty). An odd number of
     * lines, an empty string included, becomes a single row holding the whole text.
     */
    void adjustOldResult(String txt, boolean clearOld) {
        if (clearOld) avContents.clear();
        String[] lines = txt.split("\n");
        if (lines.length > 0 && lines.length % 2 == 0) {
            for (int ni = 0; ni < lines.length; ni += 2) {
                ResultContent rc = new ResultContent();
                rc.setItem(lines[ni]);
                // indexOf must be above 0, so a value that starts with "||" is kept whole as plain
                // data.
                if (lines[ni + 1].indexOf("||") > 0) {
                    String[] datas = lines[ni + 1].split("\\|\\|");
                    rc.setValueData(datas[0]);
                    rc.setDelta(datas[1]);
                } else {
                    rc.setValueData(lines[ni + 1]);
                    rc.setDelta("");
                }
                avContents.add(rc);
            }
        } else {
            ResultContent rc = new ResultContent();
            rc.setItem("结果");
            rc.setValueData(txt);
            rc.setDelta("");
            avContents.add(rc);
        }
        ResultListViewAdapter adapter = (ResultListViewAdapter) avListView.getAdapter();
        adapter.notifyDataSetChanged();

    }

    /**
     * Takes the Hardware line from /proc/cpuinfo; when that is empty it falls back to a system
     * property, and if that says "kirin" it uses the product model property instead.
     */
    public String getCpuModel() {
        String content = Helper.loadSYS("/proc/cpuinfo");
        String re = Helper.getLineFromMutiline(content, "Hardware");
        if (re.length() == 0) {
            re = GetKernel.get("ro.soc.model");
            if (re.equals("kirin")) {
                re = GetKernel.get("ro.product.vendor.model");
            }
        }
        return re;
    }

    /**
     * The page text is built by appending one piece at a time to what tvContent already shows.
     * Sending the model name to the server can lead onResponse to store a new name and call this
     * method again, which redraws the page.
     */
    void updateCPUPage() {
        tvContent.setText(getString(R.string.contentCPU));
        String str1 = getCpuModel();

        if (str1.length() > 0) {
            OkHttpUtils.generalCall(messageType_GetReplaceSoc, str1, this, this, messageType_GetReplaceSoc);
            String str2 = Helper.LoadHistorySpecial();
            // Both names are shown only when a stored name exists and differs from the one read
            // from the device.
            if (str2.length() > 0 && !str2.equals(str1)) {
                tvContent.setText(tvContent.getText() + "\n/proc/cpuinfo：\nSOC表名称：" + str2 + "\nSOC里名称：" + str1);
            } else {
                tvContent.setText(tvContent.getText() + "\n/proc/cpuinfo：\nSOC里名称：\n" + str1);
            }
        }
        // The content of build.prop is read once and reused for both platform lines; str1 is
        // overwritten for the second one.
        String content = Helper.loadSYS("/system/build.prop");
        String str3 = Helper.getLineFromMutiline(content, "ro.board.platform");
        if (str3.length() > 0) {
            tvContent.setText(tvContent.getText() + "\n/system/build.prop：\n" + str3);
        }
        str1 = Helper.getLineFromMutiline(content, "ro.mediatek.platform");
        if (str1.length() > 0) {
            tvContent.setText(tvContent.getText() + "\n" + str1);
        }
    }

    /**
     * Resets the result list, status text and progress bar, then reloads the page's history: slot
     * 0 holds the status log and slot 1 holds the results. clearMemTestFile is called on every
     * page change, whatever the page.
     */
    private void updateUIButtonPush() {
        avContents.clear();
        ResultListViewAdapter adapter = (ResultListViewAdapter) avListView.getAdapter();
        adapter.notifyDataSetChanged();
        tvStatus.setText("");
        setPrgbar(0);
        clearMemTestFile();
        tvStatus.setText(Helper.LoadHistory(curPushViewId, 0));
        // Scrolls so the last line shows: full text height minus view height, e.g. 900 - 600
        // scrolls down 300 pixels; if the text fits, it stays at the top.
        int offset = tvStatus.getLayout().getLineTop(tvStatus.getLineCount())
                - tvStatus.getHeight();
        if (offset > 0) {
            tvStatus.scrollTo(0, offset);
        } else {
            tvStatus.scrollTo(0, 0);
        }
        // Passes false because the list was already cleared at the start of this method.
        adjustOldResult(Helper.LoadHistory(curPushViewId, 1), false);
        switch (curPushViewId) {
            case R.id.buttonCPU:
                updateCPUPage();
                btnOp1.setText(R.string.btnCPU2);
                btnOp1.setVisibility(View.VISIBLE);
                btnOp2.setText(R.string.btnCPU);
                btnOp2.setVisibility(View.VISIBLE);

                btnBustCPU.setAlpha(1);
                btnBustMemory.setAlpha(0.5f);
                btnBustEMMC.setAlpha(0.5f);
                btnScreenInfo.setAlpha(0.5f);
                break;
            case R.id.buttonMEM://///MEMORY
                String lineStr;
                tvContent.setText(getString(R.string.contentMEM));
                String content = Helper.loadSYS("/proc/meminfo");
                lineStr = Helper.getLineFromMutiline(content, "MemTotal");
                if (lineStr.length() > 0) {
                    tvContent.setText(tvContent.getText() + "\n/proc/meminfo：\n" + lineStr);

                }
                content = Helper.loadSYS("/proc/mtk_memcfg/memory_layout");
                lineStr = Helper.getLineFromMutiline(content, "Memory");
                if (lineStr.length() > 0) {
                    tvContent.setText(tvContent.getText() + "\n/proc/mtk_memcfg/memory_layout：\n" + lineStr);

                }
                btnOp1.setText(R.string.btnMEM);
                btnOp1.setVisibility(View.VISIBLE);
                btnOp2.setVisibility(View.INVISIBLE);


                btnBustCPU.setAlpha(0.5f);
                btnBustMemory.setAlpha(1f);
                btnBustEMMC.setAlpha(0.5f);
                btnScreenInfo.setAlpha(0.5f);
                break;
            // The screen button opens the ranking screen in place of a local page. curPushViewId
            // is set back to the previous page, so onPause does not treat this as leaving the app.
            // On return, onResume redraws that previous page because willGotoRank is still true,
            // and clears the flag.
            case R.id.buttonSCREEN:
                willGotoRank = true;
                startActivity(new Intent(this, RankActivity.class));
                finishActivity(0);
                curPushViewId = lastPushViewId;
                break;
            case R.id.buttonDISK:
                tvContent.setText(getString(R.string.contentDISK));
                // Keeps the first df line that mentions "emulated" and cuts it just after the
                // percent column, e.g. "... 45% /storage/emulated" becomes "... 45%".
                content = Helper.shellExec("df -h");
                String[] lines = content.split("\n");
                for (String l : lines) {
                    if (l.contains("emulated")) {
                        int p = l.indexOf("%");
                        if (p > 0)
                            l = l.substring(0, p + 1);
                        tvContent.setText(tvContent.getText() + "\ndf -h：(总共、已用、剩余、使用占比）\n" + l);
                        break;
                    }
                }

                btnOp1.setText(R.string.btnDISK1);
                btnOp1.setVisibility(View.VISIBLE);
                btnOp2.setText(R.string.btnDISK2);
                btnOp2.setVisibility(View.VISIBLE);

                btnBustCPU.setAlpha(0.5f);
                btnBustMemory.setAlpha(0.5f);
                btnBustEMMC.setAlpha(1f);
                btnScreenInfo.setAlpha(0.5f);
                break;

        }
    }


    @Override
    public void onClick(View v) {
        // The previous page must be saved before curPushViewId changes, because the screen case
        // restores it.
        lastPushViewId = curPushViewId;
        curPushViewId = v.getId();
        updateUIButtonPush();
    }

    /**
     * The native methods come from the library loaded in the static block below.
     */
    public native void bustCPU(String extra);

    public native void bustCPUExam();

    public native void clearMemTestFile();

    public native void bustMemory();

    public native long getLastMemtestResult();

    public native void bustEMMC(boolean isOK);

    public native void quitNotification();

    public native void stringFromJNI(Object jmethodobj);

    /**
     * Message codes shared by the CallBack* methods and handler; they are boxed Integers, so
     * comparisons go through intValue.
     */
    public interface JNIMethodPost {
        public static Integer STATUS_PROGRESSCHANGE = 1;
        public static Integer STATUS_RESULTTEXT = 2;
        public static Integer STATUS_LOGTEXT = 3;
        public static Integer STATUS_PROGRESSTXT = 4;
        public static Integer STATUS_SHOWMEMORY = 5;
        public static Integer STATUS_SHOWMEMORYRESULT = 6;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so every message is handled where views may be touched.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == JNIMethodPost.STATUS_PROGRESSCHANGE.intValue()) {
                int prg = msg.getData().getInt("pos");
                setPrgbar(prg);
            } else if (msg.what == JNIMethodPost.STATUS_PROGRESSTXT.intValue()) {
                String txt = msg.getData().getString("text");
                tvPrg.setText(txt);
            } else if (msg.what == JNIMethodPost.STATUS_RESULTTEXT.intValue()) {
                Bundle b = msg.getData();
                String resultText = b.getString("resultText");
                String extraData = b.getString("extradata");
                boolean cleardata = b.getBoolean("clearold");

                adjustOldResult(resultText, cleardata);
                busylock(false);
                // Only results that replace the old rows are saved, and what is saved is just this
                // message's text.
                if (cleardata)
                    Helper.WriteHistory(curPushViewId, 1, resultText);

            } else if (msg.what == JNIMethodPost.STATUS_LOGTEXT.intValue()) {
                String txt = msg.getData().getString("text");
                // Each new line is added to the status log, scrolled into view, and the whole log
                // is saved to the page's slot 0.
                tvStatus.setText(tvStatus.getText() + txt + "\n");
                int offset = tvStatus.getLayout().getLineTop(tvStatus.getLineCount())
                        - tvStatus.getHeight();
                if (offset > 0) {
                    tvStatus.scrollTo(0, offset);
                } else {
                    tvStatus.scrollTo(0, 0);
                }
                Helper.WriteHistory(curPushViewId, 0, tvStatus.getText().toString());
            } else if (msg.what == JNIMethodPost.STATUS_SHOWMEMORY.intValue()) {
                showMemory();
                // Reschedules itself every minute; the only removeMessages call is in the memory
                // test dialog, and it restarts the chain right away.
                handler.sendEmptyMessageDelayed(JNIMethodPost.STATUS_SHOWMEMORY, 60 * 1000);
            } else if (msg.what == JNIMethodPost.STATUS_SHOWMEMORYRESULT.intValue()) {
                String txt;
                String screenInfo = getScreenInfo();
                CallBackLogtxt("欢迎使用白瞳app");
                // A positive size means a saved memory test result exists, so the memory page is
                // opened just as a click on its button would open it.
                long fsize = getLastMemtestResult();
                if (fsize > 0) {
                    onClick(btnBustMemory);
                    double dsize = fsize;
                    String size = "";
                    // Bytes become GiB and fall into a bucket, e.g. 3000000000 bytes is about
                    // 2.79, which lies in 2.6 to 3.4 and so gives "4G".
                    dsize = dsize / 1024.0 / 1024.0 / 1024.0;
                    if (dsize >= 5.0) size = "大于等于8G";
                    else if (dsize >= 3.4 && dsize < 5.0) size = "6G";
                    else if (dsize >= 2.6 && dsize < 3.4) size = "4G";
                    else if (dsize >= 1.8 && dsize < 2.6) size = "3G";
                    else if (dsize >= 0.8 && dsize < 1.8) size = "2G";
                    else size = "小于等于1G";
                    CallBackLogtxt("成功读取到内存测试结果！");
                    // Computes the same GiB value again for display, formatted to two decimals,
                    // e.g. "2.79".
                    double GB = fsize;
                    GB /= 1024;
                    GB /= 1024;
                    GB /= 1024;
                    txt = "有效填充内存：\n" + String.format("%.2f", GB) + " GB\n" +
                            "预估总内存量：\n" + size;
                    CallBackLogtxt(txt);
                    // Passes false so the row is added to what is shown; because of that handler
                    // will not save it, so it is saved under the memory page here.
                    CallBackFinish(txt, "", false);
                    Helper.WriteHistory(R.id.buttonMEM, 1, txt);
                }

                txt = screenInfo;
                txt = txt + "\n外显安卓版本：\n" + getSysInfo();
                txt = txt + "\n安卓API：\n" + Build.VERSION.SDK_INT;
                // These messages are handled after this one, in the order posted: greeting, memory
                // lines, then the screen and OS rows.
                CallBackFinish(txt, "", false);


                // The reply comes back to onResponse with the androidos type and is added as one
                // more row.
                OkHttpUtils.generalCall(messageType_Androidos, "" + Build.VERSION.SDK_INT, (MainActivity) mContext, (MainActivity) mContext, messageType_Androidos);
            }
        }
    };

    static {
        // Loads the native library when the class loads, before any native method can be called.
        System.loadLibrary("byakugan");
    }

}
