/*
 * Lets the user pick a vehicle brand from a server list and returns the brand's id and name to the
 * caller through setResult. onCreate wires the views, starts ListViewInFo and loads past picks
 * from ConfiguRation into H_list, which is shown in a list inside the header row. The server
 * response goes through putData into the full list city_list and the shown list list. Typing
 * filters list through searchData and dataFilter, and refrshUI pushes the change to both adapters.
 * The side letter bar jumps to the first positions that putData records for each sort key, and
 * each pick from the main list is added to the stored history.
 */
package com.bravirel.publish;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.ConfiguRation;
import com.bravirel.assembly.widget.MyLetterListView;
import com.bravirel.assembly.widget.MyListView;
import com.bravirel.assembly.widget.PinnedHeaderListView;
import com.bravirel.publish.citylist.adapter.GetCityHendListAdapter;
import com.bravirel.publish.citylist.adapter.GetCityListAdapter;
import com.bravirel.publish.model.AppPub;
import com.bravirel.publish.model.Cheeses;
import com.bravirel.publish.model.City;
import com.bravirel.publish.utils.WordUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityListActivity extends BaseActivity {
    private PinnedHeaderListView mDisPlay;
    private GetCityListAdapter myAdapter;
    /**
     * Rows currently shown in mDisPlay; searches rebuild it from city_list in place.
     */
    private ArrayList<City> list = new ArrayList<City>();
    private MyLetterListView mMyLetterListView; // 右侧首字母列表
    private Map<String, Integer> mPageFirstNamePosition = new HashMap<String, Integer>(); // 各首字母在列表中的首个位置索引
    private TextView mOverlay; // 中心显示文字
    private OverlayThread mOverlayThread;// 更新该中心提示文字的线程
    private TextView tx_location_add;// 当前定位的地城
    private GetCityHendListAdapter mylistAdapter;
    /**
     * Previously picked brands shown in the header list; filled only from the stored history.
     */
    private ArrayList<City> H_list = new ArrayList<City>();
    ImageView img_clear_input;// 删除输入框文字
    private String city_name;// 城市名称
    String HISTORY_KEY = "brand_history";
    /**
     * Stored picks as JSON objects; each new pick is appended and the whole array is written back
     * as a string under HISTORY_KEY.
     */
    JSONArray mHistory = null;
    private EditText input_text;
    /**
     * Every edit to the search box reruns the filter on the whole current text, not just the
     * changed part.
     */
    TextWatcher mTxtWatcher_sera = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            searchData(input_text.getText().toString());
        }
    };
    private RelativeLayout rt;
    private LinearLayout lay_out;
    private MyListView mylistview;
    private ArrayList<City> city_list = new ArrayList<>();//所有数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before initHistory reads stored picks and before a pick saves them.
        mConfig = new ConfiguRation(this);
        setTitleName("车辆品牌");
        city_name = getIntent().getStringExtra("city_name");
        rt = (RelativeLayout) findViewById(R.id.rt);
        // 定位地点
        tx_location_add = (TextView) findViewById(R.id.tx_location_add);

        input_text = (EditText) findViewById(R.id.input_text);
        input_text.addTextChangedListener(mTxtWatcher_sera);

        img_clear_input = (ImageView) findViewById(R.id.img_clear_input);

        mDisPlay = (PinnedHeaderListView) findViewById(R.id.page_display);
        mMyLetterListView = (MyLetterListView) findViewById(R.id.page_myletterlistview);
        mOverlayThread = new OverlayThread();

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent so it can be added to rt below with centered layout params.
        mOverlay = (TextView) inflater.inflate(
                R.layout.friends_overlay, null);
        lay_out = (LinearLayout) inflater.inflate(
                R.layout.listview_city_hend, null);

        mylistview = (MyListView) lay_out.findViewById(R.id.mylistview);

        // Added before setAdapter, so the header takes position 0 and every brand row sits one
        // position later; the letter jump adds 1 for this.
        mDisPlay.addHeaderView(lay_out);

        mOverlay.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        rt.addView(mOverlay, lp);

        myAdapter = new GetCityListAdapter(this);
        mylistAdapter = new GetCityHendListAdapter(this);
        // The adapters are bound to the field lists, which later code clears and refills in place.
        myAdapter.setList(list);
        mylistAdapter.setList(H_list);

        mDisPlay.setAdapter(myAdapter);
        mylistview.setAdapter(mylistAdapter);
        myAdapter.notifyDataSetChanged();
        mDisPlay.setOnScrollListener(myAdapter);

        // 读取品牌列表
        ListViewInFo();
        // Runs synchronously, while the brand list arrives later through the network callback.
        initHistory();

        img_clear_input.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                input_text.setText("");
            }
        });

        mDisPlay.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                showLog("mDisPlay.setOnItemClickListener(");
                City city = (City) mDisPlay.getItemAtPosition(position);
                // The header row yields no item, so a tap on it does nothing.
                if (city != null) {
                    if (!city.isHistory()) {
                        // A brand from the main list is saved only once; checkRepet stops a second
                        // pick with the same brandId from being stored again.
                        if (!checkRepet(city.getData())) {
                            mHistory.put(city.getData());
                            Log.i("test", "save");
                            mConfig.shardString(HISTORY_KEY, mHistory.toString());
                        }
                    }
                    // The launching intent is reused as the result, so its own extras come back
                    // along with id and name; a JSONException leaves those two out but still
                    // returns RESULT_OK.
                    Intent data = getIntent();
                    try {
                        data.putExtra("id", city.getData().getInt("brandId"));
                        data.putExtra("name", city.getData().getString("brand"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        mylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                showLog("mylistview.setOnItemClickListener(new OnItemClickListener() ");
                // Picks from the header history list skip the save step, since they already come
                // from mHistory.
                City city = (City) mylistview
                        .getItemAtPosition(position);
                Intent data = getIntent();
                try {
                    data.putExtra("id", city.getData().getInt("brandId"));
                    data.putExtra("name", city.getData().getString("brand"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });

        mMyLetterListView
                .setOnTouchingLetterChangedListener(new LetterListViewListener());
    }

    /**
     * Scans linearly, comparing brandId through optInt, so an object lacking brandId reads as 0
     * and matches any stored entry that also lacks it. An element that is not an object ends the
     * scan and reports no duplicate.
     */
    private boolean checkRepet(JSONObject obj) {
        try {
            for (int i = 0; i < mHistory.length(); i++) {
                if (obj.optInt("brandId") == mHistory.getJSONObject(i).optInt("brandId")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    private class LetterListViewListener implements
            MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        @SuppressLint("DefaultLocale")
        public void onTouchingLetterChanged(final String s) {
            // The history label scrolls to the header row at position 0.
            if (s.equals("历史")) {
                mDisPlay.setSelection(0);
            } else {
                // Keys are lowercased sortNo values, so letter B finds the entry stored under b.
                // If b first appears at index 3 of the server array, the selection is 3 + 1 = 4,
                // which steps over the header. Letters with no brand don't scroll but still show
                // the overlay.
                if (mPageFirstNamePosition.get(s.toLowerCase()) != null) {
                    Cheeses.flag = true;
                    mDisPlay.setSelection(mPageFirstNamePosition.get(s.toLowerCase()) + 1);
                    Log.i("test", "mPageFirstNamePosition:" + mPageFirstNamePosition.get(s.toLowerCase()));
                }
            }
            mOverlay.setText(s);
            mOverlay.setVisibility(View.VISIBLE);
            // Removing the pending hide first makes the overlay vanish 800 ms after the last
            // letter touched rather than the first.
            handler.removeCallbacks(mOverlayThread);
            // 延迟800毫秒后执行，让overlay为不可见
            handler.postDelayed(mOverlayThread, 800);
        }

    }

    private void getLocation() {
    }

    /**
     * Shows the city of the given location fix in the location text view.
     */
    private void buildLocationDA(BDLocation bdl) {
        tx_location_add.setText(bdl.getCity());
    }

    @SuppressLint("DefaultLocale")
    private void dataFilter(String word) {

        // Rebuilds list from the full city_list. A brand stays if its name contains word as typed,
        // or if WordUtil.getSpells of the name starts with word lowercased. For word "Ab", a name
        // containing "Ab" matches, and so does one whose spelling starts with "ab".
        list.clear();
        Log.i("test", "dataFilter-word:" + word);
        int listsize = city_list.size();
        for (int i = 0; i < listsize; i++) {
            City city = city_list.get(i);
            if (city.getArea_name().contains(word)) {
                list.add(city);
            } else {
                if (WordUtil.getSpells(city.getArea_name()).startsWith(word.toLowerCase())) {
                    list.add(city);
                }
            }
        }
        // The header history list is emptied while a search is active; searchData restores it when
        // the box is cleared.
        mylistAdapter.setList(new ArrayList<City>());
        refrshUI();
    }

    public void searchData(final String word) {

        Log.i("test", "word:" + word);
        // An empty or null query restores every brand and the history list.
        if (word == null || word.equals("")) {
            Log.d("test", "word");
            list.clear();
            list.addAll(city_list);
            mylistAdapter.setList(H_list);
            refrshUI();
        } else {
            dataFilter(word);
        }
    }


    /**
     * Adapters are updated through handler after 200 ms. The handler is created during activity
     * construction, so the update runs on that thread.
     */
    private void refrshUI() {
        // Every call posts its own refresh. list is handed to the adapter again because putData
        // may have left the adapter holding a different list object.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                myAdapter.setList(list);
                myAdapter.notifyDataSetChanged();
                mylistAdapter.notifyDataSetChanged();
            }
        }, 200);
    }

    /**
     * Messages sent here refresh only the main list adapter; the delayed refresh and overlay-hide
     * runnables are also posted to this handler.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            myAdapter.notifyDataSetChanged();
        }
    };

    /**
     * A Runnable posted to handler, so it runs on the handler's thread and not on a new one; it
     * hides the letter overlay with GONE.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            mOverlay.setVisibility(View.GONE);
        }

    }

    ConfiguRation mConfig;

    private void initHistory() {
        // A null string means nothing is stored yet and starts an empty history. Text that fails
        // to parse leaves mHistory null, so no history rows are loaded.
        String history_String = mConfig.getShardString(HISTORY_KEY, null);
        Log.i("test", "history_String:" + history_String);
        if (history_String != null) {
            try {
                mHistory = new JSONArray(history_String);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mHistory = new JSONArray();
        }
        if (mHistory != null) {
            putData(mHistory, true);
        }
    }

    /**
     * Turns a JSON array of brand objects into City rows from brandId, brand and sortNo, keeping
     * each object as data for the result. History rows are appended to H_list. Otherwise the first
     * array index of each lowercased sortNo is recorded, and city_list and list are both replaced
     * by the new rows. An element that is not an object aborts the rest, including the list swap.
     */
    @SuppressLint("DefaultLocale")
    private void putData(JSONArray json_list, boolean isHistory) {
        try {
            City city;
            ArrayList<City> city_list = new ArrayList<>();
            for (int i = 0; i < json_list.length(); i++) {
                JSONObject json = json_list.getJSONObject(i);
                city = new City();
                city.setArea_id(json.optLong("brandId"));
                city.setArea_name(json.optString("brand"));
                city.setSortNo(json.optString("sortNo").toLowerCase());
                city.setData(json);
                city.setHot_city("0");
                if (isHistory) {
                    H_list.add(city);
                } else {
                    String zhuanhan = city.getSortNo();
                    // Only the first index per key is kept, so the letter jump lands on the first
                    // brand that carries that key.
                    if (mPageFirstNamePosition.get(zhuanhan) == null) {
                        mPageFirstNamePosition.put(zhuanhan, i);
                    }
                }
                city_list.add(city);
            }
            if (!isHistory) {
                this.city_list.clear();
                this.list.clear();
                this.city_list.addAll(city_list);
                this.list.addAll(city_list);
                this.list.clear();
                this.list.addAll(city_list);
                // The adapter gets the local list object here, while refrshUI later hands it the
                // field list.
                myAdapter.setList(city_list);
            }
            mylistAdapter.setList(H_list);
            myAdapter.notifyDataSetChanged();
            mylistAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得品牌列表
     */

    public void ListViewInFo() {
        // Sends the GET with AppPub.TOKEN to a base URL read from the cover.carapp.base system
        // property, which has a fixed default.
        HttpClientUtils.get(System.getProperty("cover.carapp.base", "https://www.carapp.example:443") + "/app/car/typelist",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(Throwable arg0, String arg1) {
                        super.onFailure(arg0, arg1);
                    }

                    @Override
                    public void onSuccess(int arg0, String arg1) {
                        super.onSuccess(arg0, arg1);
                        Log.i("test", "msg:" + arg1);
                        // The list loads only on HTTP 200 with a body code of 200. A missing code
                        // reads as -1 and goes to checkCode, like any other code.
                        if (arg0 == 200) {
                            try {
                                JSONObject json = new JSONObject(arg1);
                                int code = json.optInt("code", -1);
                                if (code == 200) {
                                    putData(json.getJSONArray("data"), false);
                                } else {
                                    checkCode(code);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, AppPub.TOKEN);

    }

    @Override
    public int getLayoutId() {
        return R.layout.city_list_view;
    }

}
