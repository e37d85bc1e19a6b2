/*
 * Lets the user edit a numbered radio entry (a name and a stream URL) and save it either to a
 * local SQLite table or to one of several lists kept on a network device. The list spinner picks
 * the store: position 0 is the local Radio table, and the other positions are device lists fetched
 * and written over HTTP as JSON. The number spinner picks the entry. Each change of either spinner
 * loads that entry into the two edit fields, and Save writes the fields back. A station directory
 * can be browsed or searched: its XML outline fills the list view, and picking an item either
 * opens a deeper level or downloads the item's target and copies the stream URL found in it into
 * the fields. Network and parse work runs in AsyncTasks, and every view update is posted back to
 * the UI thread.
 */
package de.elvino.make01.Radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import de.elvino.make01.R;
import de.elvino.make01.config.ApplicationImpl;
import de.elvino.make01.config.BaseActivity;
import de.elvino.make01.config.LintechDeviceInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RadioChange extends BaseActivity {

    /**
     * Working copy of the selected device list, with index equal to the entry number. These two
     * lists are replaced only on the UI thread by getList. setList overwrites one slot and reads
     * slots 0 to 8. Both stay null until a device list has arrived.
     */
    private ArrayList<String> name;
    private ArrayList<String> urlList;

    /**
     * Three parallel lists that hold the directory items shown in listView. Index i of each list
     * describes the same item. radioStation rebuilds all three together on its background thread.
     */
    private ArrayList<String> nameSpinner;
    private ArrayList<String> urlSpinner;
    private ArrayList<String> type;

    /**
     * Gives the IP address and port for every device request. A null value makes onCreate finish
     * before anything is set up.
     */
    private LintechDeviceInfo currentDevice;

    /**
     * Holds the Radio table. A row is addressed by id, which is the number spinner position plus
     * 1.
     */
    private SQLiteOpenHelper database;

    private Spinner spinnerList;
    private Spinner spinnerNummer;

    private EditText et_name;
    private EditText et_url;
    private ListView listView;

    /**
     * Attribute names read from each directory element. KEY_ITEM is the element tag that is
     * collected.
     */
    static final String KEY_TEXT = "text";
    static final String KEY_URL = "URL";
    static final String KEY_TYPE = "type";
    static final String KEY_ITEM = "outline";

    /**
     * Assigned as the last step of the set-up path in onCreate. It is used as the adapter context
     * when directory results are shown.
     */
    private Context context;

    /**
     * Raw body of the latest directory response. Each link request overwrites it.
     */
    private String xml;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.radio_change);

        // Without Wi-Fi the screen shows a message and finishes before any view or listener is set
        // up.
        final WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        boolean wifiOn = wifi.isWifiEnabled();
        if (wifiOn) {


            currentDevice = ApplicationImpl.getInstance().getCurrentDevice();
            if (currentDevice == null) {
                finish();
            } else {
                // The receiver is registered only on this path. onDestroy has to cope with the
                // other paths, where registration never happened.
                registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

                // Works out the physical diagonal in inches. For example, 1080 x 1920 px at 400
                // dpi gives 2.7 and 4.8, so sqrt(7.29 + 23.04) ≈ 5.5, which is at most 6.5, so the
                // screen is locked to portrait.
                DisplayMetrics dm = getResources().getDisplayMetrics();
                double x = dm.widthPixels / dm.xdpi;
                double y = dm.heightPixels / dm.ydpi;
                double screenInches = Math.sqrt(x * x + y * y);
                if (screenInches <= 6.5) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                database = new RadioDB(this);

                et_name = (EditText) findViewById(R.id.et_radio_name);
                et_url = (EditText) findViewById(R.id.et_radio_url);

                spinnerList = (Spinner) findViewById(R.id.spinner);
                spinnerNummer = (Spinner) findViewById(R.id.spinner3);

                listView = (ListView) findViewById(R.id.listView);

                // Both extras default to 0, which means the local table and the first entry. The
                // selections are set before the listeners are attached.
                Intent intent = getIntent();
                int spinnerNummerID = intent.getIntExtra("ID", 0);
                int spinnerListID = intent.getIntExtra("Spinner", 0);

                spinnerList.setSelection(spinnerListID);
                spinnerNummer.setSelection(spinnerNummerID);

                // The same rule is used by both listeners: list position 0 reads the local row,
                // and any other position asks the device for the list with that index. So changing
                // either spinner reloads the entry that the pair points at.
                spinnerList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        switch (position) {
                            case 0:
                                DBAuslesen(spinnerNummer.getSelectedItemPosition());
                                break;

                            default:
                                getList(position, spinnerNummer.getSelectedItemPosition());
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });

                // The entry number comes from this callback's position, and the store comes from
                // the other spinner's current selection.
                spinnerNummer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        int positionList = spinnerList.getSelectedItemPosition();
                        switch (positionList) {
                            case 0:
                                DBAuslesen(position);
                                break;

                            default:
                                getList(positionList, position);
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });

                // Click positions line up with the three parallel lists because the adapter is
                // built from nameSpinner. An item of type "link" opens its sub-level, and any
                // other type is downloaded to resolve a stream URL.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        radioStation(urlSpinner.get(position), type.get(position), nameSpinner.get(position));
                    }
                });
                // Must be set before a directory result arrives, because the adapter in
                // radioStation reads it.
                context = this;
            }
        } else {
            Toast.makeText(this, R.string.no_wifi, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Closes the screen when a Wi-Fi state change leaves Wi-Fi disabled. Changes that keep Wi-Fi
     * on are ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            boolean wifiOn = wifi.isWifiEnabled();
            if (!wifiOn) {
                Toast.makeText(getApplicationContext(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // When onCreate finished early, the receiver was never registered and
            // unregisterReceiver throws. That exception is caught and logged here.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_change_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                switch (spinnerList.getSelectedItemPosition()) {
                    // Local store. For example, number position 2 updates the row with id "3"
                    // using the two field texts. If no row has that id, nothing changes.
                    case 0:
                        SQLiteDatabase db = database.getWritableDatabase();
                        db.execSQL("update Radio SET name=?, url=? where id == ?",
                                new Object[]{et_name.getText().toString(), et_url.getText().toString(),
                                        String.valueOf(spinnerNummer.getSelectedItemPosition() + 1)});

                        db.close();
                        Toast.makeText(this, R.string.save, Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        // Without the device's list (not arrived, or the request failed) there is
                        // nothing to save the entry into.
                        if (name == null) {
                            break;
                        }
                        // Sends the whole device list again, with the edited slot replaced by the
                        // field contents.
                        setList(spinnerList.getSelectedItemPosition(), spinnerNummer.getSelectedItemPosition());
                        Toast.makeText(this, R.string.save, Toast.LENGTH_SHORT).show();
                        break;
                }
                return true;

            case R.id.categories:
                dismissKeyboard();
                // Opens the top level of the station directory, treated as a "link" so that its
                // outline is listed.
                radioStation("http://opml.radiotime.com/Browse.ashx?&partnerId=16", "link", "");
                return true;

            default:
                return false;
        }
    }

    /**
     * Fetches device list number list in the background and shows its entry nummer in the fields.
     * If the request fails with an IOException, only a stack trace is logged, and the fields and
     * the name/urlList lists stay as they were.
     */
    private void getList(final int list, final int nummer) {

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                try {
                    // Send data
                    URL url = new URL("http://" + currentDevice.getDaldatecDevice().getIpAddress()
                            + ":" + currentDevice.getDaldatecDevice().getPort() + "/api/v10/dolryplay.action");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

                    // The request body names the list by its index as a string, together with
                    // fixed type, action and command values.
                    JSONObject jsonObj1 = new JSONObject();
                    JSONObject jsonMediatype = new JSONObject();
                    try {
                        jsonMediatype.put("listname", String.valueOf(list));
                        jsonMediatype.put("listtype", "qingting");

                        jsonObj1.put("mediatype", "radio");
                        jsonObj1.put("action", "getlist");
                        jsonObj1.put("command", "querysong");
                        jsonObj1.put("favoritequest", jsonMediatype);

                        wr.writeBytes(jsonObj1.toString());
                        wr.flush();
                        wr.close();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Response lines are joined with '\r', which the JSON parser treats as
                    // whitespace.
                    InputStream is = conn.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    StringBuffer responseUpdate = new StringBuffer();
                    String line;
                    try {
                        while ((line = rd.readLine()) != null) {
                            responseUpdate.append(line);
                            responseUpdate.append('\r');
                        }
                    } finally {
                        rd.close();
                    }
                    Log.e("Rsp: ", responseUpdate.toString());

                    // Both spinners ask for the list when the screen opens: each request fills its
                    // own lists, and only the UI thread swaps them into name and urlList, which
                    // setList reads, so it never sees a list still being filled.
                    final ArrayList<String> names = new ArrayList<String>();
                    final ArrayList<String> urls = new ArrayList<String>();

                    // Expects a radiolist object holding a radio array of radioname/radiourl
                    // pairs. A JSON error keeps whatever entries were read before it.
                    try {
                        JSONObject jobj = new JSONObject(String.valueOf(responseUpdate));
                        JSONObject tmpObj = jobj.getJSONObject("radiolist");
                        JSONArray jasonArray = tmpObj.getJSONArray("radio");
                        for (int i = 0; i < jasonArray.length(); i++) {
                            JSONObject tmpObject1 = jasonArray.getJSONObject(i);
                            names.add(tmpObject1.getString("radioname"));
                            urls.add(tmpObject1.getString("radiourl"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Pads to nine entries so that every number position exists. For example, 4
                    // entries returned gives 5 empty pairs appended, and nummer 6 then shows blank
                    // fields. Lists longer than nine are kept as they are.
                    if (names.size() < 9) {
                        for (int i = names.size(); i < 9; i++) {
                            names.add("");
                            urls.add("");
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            name = names;
                            urlList = urls;
                            // nummer is the spinner position, so it indexes straight into the
                            // padded lists.
                            et_url.setText(urls.get(nummer));
                            et_name.setText(names.get(nummer));
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Reads the local row with id position + 1 into the fields. If several rows match, the last
     * one wins. If none matches, the fields keep their old text.
     */
    private void DBAuslesen(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = database.getReadableDatabase();
                Cursor c = db.rawQuery("select url, name from Radio where id == " + String.valueOf(position + 1), null);
                while (c.moveToNext()) {
                    et_url.setText(c.getString(0));
                    et_name.setText(c.getString(1));
                }
                c.close();
                db.close();
            }
        });

    }

    /**
     * Rewrites device list list so that slot nummer holds the field texts. It needs name and
     * urlList to be filled, and the caller checks this first.
     */
    private void setList(final int list, final int nummer) {

        JSONObject jsonObj1 = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonSetList = new JSONObject();
        JSONObject jsonObjMediaType = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        // First clear the list on the device, then send the full list of nine entries
        try {
            jsonSetList.put("listname", String.valueOf(list));
            jsonSetList.put("listtype", "qingting");

            jsonObject.put("channelid", "");
            jsonObject.put("radiotype", "qingting");
            jsonObject.put("radioname", "");
            jsonObject.put("radiourl", "");
            jsonArray.put(jsonObject);

            jsonObjMediaType.put("radiotype", "qingting");
            jsonObjMediaType.put("radio", jsonArray);

            jsonObj1.put("mediatype", "radio");
            jsonObj1.put("action", "setlist");
            jsonObj1.put("command", "deletelist");
            jsonObj1.put("favoritequest", jsonSetList);
            jsonObj1.put("radiolist", jsonObjMediaType);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendList(jsonObj1);

        // Blocks the calling thread for about 500 ms, so the clear request is started well before
        // the add request.
        try {
            synchronized (this) {
                wait(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            jsonSetList.put("listname", String.valueOf(list));
            jsonSetList.put("listtype", "qingting");
            // Only the edited slot changes. For example, nummer 3 replaces index 3, which is sent
            // below as channelid "4".
            name.set(nummer, et_name.getText().toString());
            urlList.set(nummer, et_url.getText().toString());

            JSONObject obj;

            jsonArray = new JSONArray();
            // Sends exactly nine entries with channelids "1" to "9", taken from indices 0 to 8.
            for (int i = 0; i < 9; i++) {
                obj = new JSONObject();
                obj.put("channelid", String.valueOf(i + 1));
                obj.put("radiotype", "qingting");
                obj.put("radioname", name.get(i));
                obj.put("radiourl", urlList.get(i));
                jsonArray.put(i, obj);
            }
            jsonObjMediaType.put("radiotype", "qingting");
            jsonObjMediaType.put("radio", jsonArray);

            jsonObj1.put("mediatype", "radio");
            jsonObj1.put("action", "setlist");
            jsonObj1.put("command", "addlist");
            jsonObj1.put("favoritequest", jsonSetList);
            jsonObj1.put("radiolist", jsonObjMediaType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendList(jsonObj1);
    }

    /**
     * POSTs one JSON body to the device action endpoint on a background thread. The response is
     * only logged, and an I/O failure only prints a stack trace.
     */
    public void sendList(final JSONObject jsonObj) {
        // Serialized here, as the caller goes on to change the same objects for its next request.
        final String body = jsonObj.toString();
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                try {
                    // Send data
                    URL url = new URL("http://" + currentDevice.getDaldatecDevice().getIpAddress()
                            + ":" + currentDevice.getDaldatecDevice().getPort() + "/api/v10/dolryplay.action");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.writeBytes(body);
                    wr.flush();
                    wr.close();

                    InputStream is = conn.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    StringBuffer responseUpdate = new StringBuffer();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        responseUpdate.append(line);
                        responseUpdate.append('\r');
                    }
                    rd.close();
                    Log.e("Rsp: ", responseUpdate.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }




    /**
     * The field text is URL-encoded as UTF-8 and placed between the two percent-escapes of the
     * search query. The results are listed like a browse level.
     */
    public void onClickNameSearch(View v) {
        dismissKeyboard();
        try {
            String name = URLEncoder.encode(et_name.getText().toString(), "UTF-8");
            radioStation("http://opml.radiotime.com/Search.aspx?query=%7B" + name + "%7D&partnerId=16", "link", "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the string into a DOM document. Configuration, parse and I/O errors are logged, and
     * null is returned for them.
     */
    private Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
        }
        return doc;
    }

    /**
     * A missing attribute comes back as an empty string (standard DOM behaviour), never null. This
     * is what the empty-URL filter in radioStation relies on.
     */
    private String getValue(Element item, String str) {
        return item.getAttribute(str);
    }

    /**
     * Streams Url in 4096-byte chunks into RadioURL.txt on external storage, then reads that file
     * back line by line. A cancelled task returns early, without the read-back.
     */
    private void DownloadFile(final String Url, final String name) {

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(Url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    input = connection.getInputStream();
                    output = new FileOutputStream(
                            Environment.getExternalStorageDirectory().toString() + "/RadioURL.txt");
                    byte data[] = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }

                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                        ignored.printStackTrace();
                    }
                }
                // Each line is checked separately: a playlist reference is fetched again, and a
                // line containing "http" updates the fields. When several lines match, the last
                // one decides.
                BufferedReader in = null;
                try {
                    in = new BufferedReader(new FileReader(
                            Environment.getExternalStorageDirectory().toString() + "/RadioURL.txt"));
                    String zeile;
                    while ((zeile = in.readLine()) != null) {

                        Log.e("Gelesene Zeile: ", zeile);

                        // Playlist files are downloaded again to resolve the stream URL
                        if(zeile.endsWith(".m3u") || zeile.endsWith(".asx") || zeile.endsWith(".pls") || zeile.endsWith(".extm3u")){
                            DownloadFile(zeile, name);
                            continue;
                        }

                        // Cuts off anything before the first "http". For example, a line made of a
                        // prefix, an http address and a closing quote-slash-bracket is trimmed to
                        // just the address.
                        if (zeile.contains("http")) {
                            if (!zeile.startsWith("http")) {
                                zeile = zeile.substring(zeile.indexOf("http"));
                            }

                            if(zeile.endsWith("\"/>")){
                                zeile = zeile.substring(0, zeile.indexOf("\"/>"));
                            }

                            // A final copy is needed so the Runnable can capture the trimmed line.
                            final String finalZeile = zeile;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    et_name.setText(name);
                                    et_url.setText(finalZeile);
                                }
                            });
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (in != null)
                            in.close();
                    } catch (IOException ignored) {
                        ignored.printStackTrace();
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * For method "link", it POSTs to the URL, parses the XML outline and shows the items. Any
     * other method downloads the target through DownloadFile to find a stream URL, and shows name
     * with it.
     */
    private void radioStation(final String url, final String method, final String name) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                try {
                    if (method.equals("link")) {

                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(url);
                        HttpResponse httpResponse = httpClient.execute(httpPost);
                        HttpEntity httpEntity = httpResponse.getEntity();
                        xml = EntityUtils.toString(httpEntity);

                        Document doc = getDomElement(xml);
                        // Not XML: the parse error is logged and the list stays as it was.
                        if (doc == null) {
                            return null;
                        }
                        NodeList nl = doc.getElementsByTagName(KEY_ITEM);

                        // All three lists are replaced together, so listView positions always
                        // refer to one consistent result set.
                        nameSpinner = new ArrayList<String>();
                        urlSpinner = new ArrayList<String>();
                        type = new ArrayList<String>();

                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);

                            nameSpinner.add(getValue(e, KEY_TEXT));
                            urlSpinner.add(getValue(e, KEY_URL));
                            type.add(getValue(e, KEY_TYPE));
                        }

                        // Removes items whose URL is empty, such as group headings. Going
                        // backwards keeps the indices of later items valid. For example, URLs "a",
                        // "", "b" lose index 1 and leave two aligned items.
                        for (int i = urlSpinner.size() - 1; i >= 0; i--) {
                            if (urlSpinner.get(i).equals("")) {
                                nameSpinner.remove(i);
                                urlSpinner.remove(i);
                                type.remove(i);

                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                                        android.R.layout.simple_list_item_1, nameSpinner);
                                listView.setAdapter(adapter);
                            }
                        });
                    } else {
                        // Called from this background thread, so the download runs in a second
                        // task.
                        DownloadFile(url, name);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }


    /**
     * Hides the soft keyboard using the window tokens of both edit fields, so it goes away
     * whichever field was in use.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(et_url.getWindowToken(), 0);
    }


}
