/*
 * Shows a server ranking of CPU benchmark scores and places this device's own score in it.
 * onCreate builds a one-row header list, reads the locally stored "single,multi,cores" result and
 * requests the single-core list. The two buttons switch between the single-core and multi-core
 * lists, and the filter button toggles whether rows with a repeated SOC name are dropped. The
 * activity is its own response callback: onResponse parses the JSON list, optionally removes
 * duplicates, inserts a row for this device before the first entry it beats (or appends it),
 * renumbers the rows and rebinds the adapter with that row highlighted.
 */
package org.soldanex.memory;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldanex.memory.adapter.AvListViewAdapter;
import org.soldanex.memory.adapter.RankContent;

public class RankActivity extends AppCompatActivity implements OkHttpUtils.OnResponseCallBack{

    static {
        // Loads the native library when the class is first initialized; if it cannot be found,
        // class initialization fails.
        System.loadLibrary("byakugan");
    }
    private Gson gson;
    private Context mContext;
    private static final String TAG = "EPC(>_<)";
    private ListView avListView,avListViewTitle;
    private TextView statustxt;
    private ImageView exitImgBtn,filterImgBtn;
    private Button btn1,btn2;
    /**
     * selfSingle, selfMulti and selfCpuCore come from cputestresult.txt; 0 means no local result,
     * and then no own row is inserted.
     */
    private int selfSingle=0;
    private int selfMulti=0;
    private int selfCpuCore=0;
    /**
     * -1 while the current list holds no own row; otherwise the position where addRecord put it.
     */
    private int selfrankindex=0;
    /**
     * True means only the first row for each SOC name is kept.
     */
    private boolean isFiltered=true;
    /**
     * 0 selects the single-core list, 1 the multi-core list.
     */
    private int tapindex=0;
    /**
     * Replaced wholesale in onResponse, so the adapter bound in onCreate only ever shows the empty
     * starting list.
     */
    List<RankContent> avContents = new ArrayList<RankContent>();

    /**
     * There are 51 titles; addRecord indexes from the end, so a better rank picks an entry nearer
     * the end.
     */
    private static final String[] RANKDescList={
            "不堪一击","毫不足虑","不足挂齿",
            "初学乍练","勉勉强强","初窥门径","初出茅庐","略知一二","普普通通","平平常常",
            "平淡无奇","粗懂皮毛","半生不熟","登堂入室","略有小成","已有小成","鹤立鸡群","驾轻就熟",
            "青出於蓝","融会贯通","心领神会","炉火纯青","了然於胸","略有大成","已有大成","豁然贯通",
            "非比寻常","出类拔萃","罕有敌手","技冠群雄","神乎其技","出神入化","傲视群雄","登峰造极",
            "无与伦比","所向披靡","一代宗师","精深奥妙","神功盖世","举世无双","惊世骇俗","撼天动地",
            "震古铄今","超凡入圣","威镇寰宇","空前绝后","天人合一","深藏不露","深不可测","返璞归真",
            "极轻很轻"};

    /**
     * Reloads whichever list tapindex selects and dims the other button to half opacity.
     */
    private void requestList(){
        if(tapindex==0) {
            requestSingle();
            btn1.setAlpha(1);
            btn2.setAlpha(0.5f);
        }
        else {
            requestMulti();
            btn2.setAlpha(1);
            btn1.setAlpha(0.5f);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        if(getSupportActionBar()!=null)
            getSupportActionBar().hide();

        setContentView(R.layout.activity_rank);
        avListView = (ListView) findViewById(R.id.lv_rankslist);
        AvListViewAdapter adapter = new AvListViewAdapter(avContents,RankActivity.this);
        avListView.setAdapter(adapter);

        avListViewTitle = (ListView) findViewById(R.id.lv_ranklistTitle);
        // Every field holds a column label, so the same adapter draws a heading row in its own
        // ListView.
        RankContent title=new RankContent();
        title.setCpucorenum("核心数");
        title.setBRAND("品牌");
        title.setMODEL("型号");
        title.setMulticore("多核");
        title.setSinglecore("单核");
        title.setSocname("SOC名称");
        title.setSortidx("排名");
        List<RankContent> alist = new ArrayList<RankContent>();
        alist.add(title);
        avListViewTitle.setAdapter(new AvListViewAdapter(alist,RankActivity.this));

        btn1=(Button)findViewById(R.id.buttonsinglecorerank);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapindex=0;
                requestList();

            }
        });
        btn2=(Button)findViewById(R.id.buttonmulticorerank);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapindex=1;
                requestList();
            }
        });
        exitImgBtn=(ImageView)findViewById(R.id.exitimagebtn);
        exitImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        filterImgBtn=(ImageView)findViewById(R.id.filterbtn);
        filterImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dimmed while the request runs; onResponse sets it back to 1.0 when filtering or
                // 0.6 when not.
                filterImgBtn.setAlpha(0.2f);
                if(isFiltered) {
                    isFiltered=false;
                    requestList();
                }
                else{
                    isFiltered=true;
                    requestList();
                }
            }
        });
        statustxt=(TextView) findViewById(R.id.textViewRemarks);

        // permitAll lifts StrictMode's main-thread checks, so file reads such as the one in
        // getCPUTestResult run on the UI thread without policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        String cpuTestResult=getCPUTestResult();
        try {
            Log.i(TAG, cpuTestResult);
            // Expects a line such as "1200,4800,8": single 1200, multi 4800, 8 cores. On a bad or
            // missing line the exception leaves every value not yet parsed at 0.
            String[] parts=cpuTestResult.split(",");
            selfSingle=Integer.parseInt(parts[0]);
            selfMulti=Integer.parseInt(parts[1]);
            selfCpuCore=Integer.parseInt(parts[2]);
            Log.i(TAG, "Load LocalTestScore:"+selfSingle+"/"+selfMulti);
            Log.i(TAG, "Load Cpucorenum:"+selfCpuCore);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        // The first load is always the single-core list, matching tapindex's starting value of 0.
        requestSingle();
        btn2.setAlpha(0.5f);
    }

    private void requestSingle(){
        // The activity is passed both as the UI-thread host and as the callback; the tag "single"
        // later selects which score dealSelfScore compares.
        OkHttpUtils.callRank("getRankSingle", (RankActivity) mContext, (RankActivity) mContext, "single");

    }

    private void requestMulti(){
        OkHttpUtils.callRank("getRankMulti", (RankActivity) mContext, (RankActivity) mContext, "multi");
    }

    /**
     * Returns the first line of cputestresult.txt in the app's external files directory, "" if the
     * file cannot be opened or read, or null if it is empty.
     */
    public String getCPUTestResult() {
        String result;
        File file;
        String path = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "cputestresult.txt";
        file = new File(path);
        try (BufferedReader buffreader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            result = buffreader.readLine();
        } catch (Exception e){
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    private void addRecord(int idx){
        // The SOC name falls back to the "Hardware" line of /proc/cpuinfo when
        // Helper.LoadHistorySpecial returns an empty string.
        String hardware= Helper.loadSYS("/proc/cpuinfo");
        hardware = Helper.getLineFromMutiline(hardware,"Hardware");

        RankContent r=new RankContent();
        r.setSortidx(""+idx);
        String specName=Helper.LoadHistorySpecial();
        if(specName.length()>0)
            r.setSocname(specName);
        else
            r.setSocname(hardware);
        r.setSinglecore(""+selfSingle);
        r.setMulticore(""+selfMulti);
        r.setMODEL(Build.MODEL);
        r.setBRAND(Build.BRAND);
        r.setCpucorenum(""+selfCpuCore);

        // Inserting at idx pushes the rows from idx onward down by one.
        avContents.add(idx,r);
        // Computed after the insert, so idx < size keeps per below the title count. With 51
        // titles, idx 9 and 100 rows: per = 459/100 = 4, which gives title index 46. Rank 1 (idx
        // 0) gets the last title.
        int per=RANKDescList.length*idx/avContents.size();
        selfrankindex=idx;

        statustxt.setText("您在" + (isFiltered ? "SOC":"机型") + "天梯榜排名:" + (idx + 1) + "！获得称号【" + RANKDescList[RANKDescList.length - 1 - per] + "】");

    }

    /**
     * A true return ends onResponse's scan. That happens with no inserted row when either local
     * score is 0, or after the device's row is inserted at selfidx, ahead of the first entry with
     * a lower score of the kind named. An unparsable score is caught and the scan moves on.
     */
    private boolean dealSelfScore(RankContent rankContent,String name,int selfidx){
        boolean found=false;
        if(selfSingle==0||selfMulti==0)
            return true;

        try {
           if(name.equals("single")){
               if(Integer.parseInt(rankContent.getSinglecore())<selfSingle){

                   addRecord(selfidx);
                   found=true;
               }
           }
           else
           {
               if(Integer.parseInt(rankContent.getMulticore())<selfMulti){

                   addRecord(selfidx);
                   found=true;
               }
           }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return found;
    }

    @Override
    public void onResponse(String response, String name) {
        try {
            // Reset so that only an insert made during this pass counts.
            selfrankindex=-1;
            // A reply that is not a JSON array, such as "网络错误", throws here and ends in the catch
            // block below.
            avContents = gson.fromJson(response, new TypeToken<List<RankContent>>() {
            }.getType());
            if(isFiltered){
                filterImgBtn.setAlpha(1.0f);
                // Keeps the first row per SOC name in server order: names A, B, A, C become A, B,
                // C.
                Map<String, Integer> mp = new HashMap<String, Integer>();
                List<RankContent> newcontent = new ArrayList<RankContent>();
                for (int i = 0; i < avContents.size(); i++) {
                    if (!mp.containsKey(avContents.get(i).getSocname())) {
                        newcontent.add(avContents.get(i));
                        mp.put(avContents.get(i).getSocname(), 1);
                    }
                }
                avContents = newcontent;
            }
            else
                filterImgBtn.setAlpha(0.6f);

            boolean exitloop=false;
            // addRecord inserts at i, so the scan must stop right after; otherwise the inserted
            // row and every later row would be compared again.
            for(int i=0;i<avContents.size()&&!exitloop;i++)
            {
                exitloop=dealSelfScore(avContents.get(i),name,i);
            }
            if(selfSingle==0||selfMulti==0){
                statustxt.setText("您的手机还未跑分，快去试试吧！");
            }
            else{
                // No listed entry scored lower, so the device's row goes at the bottom.
                if(selfrankindex==-1){
                    addRecord(avContents.size());
                }
            }

            // Rows are renumbered from 1 after the insert. Each SOC name keeps only the text after
            // its last comma ("Vendor,Chip" becomes "Chip"); a comma at position 0 is left alone.
            for(int i=0;i<avContents.size();i++){
                avContents.get(i).setSortidx(""+(i+1));
                String oriname = avContents.get(i).getSocname();
                int idx=oriname.lastIndexOf(",");
                if(idx>0) {
                    oriname=oriname.substring(idx+1,oriname.length());
                }

                avContents.get(i).setSocname(oriname);
            }

            Log.i("EPC", "avContents size:" + avContents.size());
            AvListViewAdapter adapter = new AvListViewAdapter(avContents, RankActivity.this);
            // Highlights the device's row; -1 when no row was inserted.
            adapter.setHilightLine(selfrankindex);
            avListView.setAdapter(adapter);
            // Scrolls only when the own row is not the first one.
            if (selfrankindex > 0)
                avListView.setSelection(selfrankindex);
        }catch (Exception e){
            e.printStackTrace();
            // The network-error string is shown as it came; any other failure shows "数据错误".
            statustxt.setText("网络错误".equals(response) ? response : "数据错误");
        }
    }
}
