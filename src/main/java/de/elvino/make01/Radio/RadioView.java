/*
 * Activity that shows nine radio station slots, starts or stops playback of a chosen station on
 * the current network device through JSON POST requests, and reads and sets the device volume
 * through UPnP SOAP calls. The spinner picks where the slot names come from: position 0 reads the
 * local Radio table, and any other position asks the device for the list numbered by that
 * position. Both loaders write "N. name" into the slot TextViews and highlight the slot whose name
 * equals the streaming label, which sendRadio and getRadioName keep current. onResume reloads the
 * slots, asks the device which station is playing, and starts a chain in which getInfo fetches the
 * UPnP description, parseXMLAndStoreIt stores the control path and service type, and getVolume
 * then reads the current volume into the seek bar. Network work runs in AsyncTasks and view
 * updates are posted back with runOnUiThread; the shared state is the name and urlList pair, the
 * streaming label and the UPnP fields.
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
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.elvino.make01.R;
import de.elvino.make01.config.ApplicationImpl;
import de.elvino.make01.config.BaseActivity;
import de.elvino.make01.config.LintechDeviceInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One onClick serves the stop entry, the nine slot TextViews and the nine edit icons, so every
 * clickable view in the layout registers this activity as its listener.
 */
public class RadioView extends BaseActivity implements View.OnClickListener {

    /**
     * Label holding the name of the station the device is playing, compared by both list loaders
     * and getRadioName with each slot name to decide the highlight; it is set to " " or "" when
     * nothing plays.
     */
    private TextView streaming;
    /**
     * Slot views radio1 to radio9 always get their text as "N. name", and getRadioName relies on
     * that three-character prefix when it compares slot names.
     */
    private TextView radio1;
    private TextView radio2;
    private TextView radio3;
    private TextView radio4;
    private TextView radio5;
    private TextView radio6;
    private TextView radio7;
    private TextView radio8;
    private TextView radio9;
    /**
     * Its selected position decides the source of the slots everywhere: 0 means the local Radio
     * table, any other value means the device list with that number.
     */
    private Spinner spinner;
    /**
     * Helper for the local Radio table, created in onCreate and replaced by a new RadioDB on each
     * getName or getUrl call.
     */
    private SQLiteOpenHelper database;

    /**
     * Parallel lists indexed by slot from 0: urlList.get(k) is the stream of name.get(k), shown in
     * slot k+1; they are only used while a device list is selected.
     */
    private ArrayList<String> name;   // Radio Namen
    private ArrayList<String> urlList;   // Streaming Url

    private SeekBar seekBar;

    private LintechDeviceInfo currentDevice;

    /**
     * Control path parsed from the UPnP description; it stays null until getInfo has parsed it, so
     * getVolume and setVolume only reach a real path after that.
     */
    private String UPNPControl;
    /**
     * First port tried for the UPnP description; getInfo switches it once to 49153 when the fetch
     * fails, and all later UPnP requests use the stored value.
     */
    private int UPNPPort = 49152;
    /**
     * Service type from the description that contains RenderingControl; used as the SOAP body
     * namespace and in the SOAPAction header of both volume calls.
     */
    private String Service;

    /**
     * Replaced with a new factory on each parse and only used right after, inside the same task.
     */
    private XmlPullParserFactory xmlFactoryObject;     // XML Parsing

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.radio);

        final WifiManager wifi = (WifiManager) getSystemService( Context.WIFI_SERVICE);

        // The screen is only set up when Wi-Fi is on and a current device is known; without a
        // device the activity simply closes, without Wi-Fi it closes after a toast.
        if(wifi.isWifiEnabled()) {      // WIFI aktiviert?
            currentDevice = ApplicationImpl.getInstance().getCurrentDevice(); // Aktuelles Gerät

            if(currentDevice != null) {

                // The receiver is registered only in this branch, which is why onDestroy guards
                // the unregister call.
                registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));   // BroadcastReceiver registieren

                // Definieren der Größe zum anzeigen des Portrait Modus
                DisplayMetrics dm = getResources().getDisplayMetrics();
                double x = 0, y = 0;

                // Pixels divided by dots per inch give the screen size in inches; for example 1080
                // / 440 ≈ 2.45 and 1920 / 440 ≈ 4.36, so the diagonal is about 5.0 inches.
                x = dm.widthPixels/dm.xdpi;
                y = dm.heightPixels/dm.ydpi;
                double screenInches = Math.sqrt(x*x + y*y);

                // A 5.0 inch phone stays locked to portrait, while a 10 inch tablet keeps free
                // rotation.
                if(screenInches <= 6.5) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);     // Portrait Modus
                }

                database = new RadioDB(this);       // Datenbank

                name = new ArrayList<>();           // Liste
                urlList = new ArrayList<>();           // Liste

                // Nine empty entries let send read indexes 0 to 8 before the first device list has
                // arrived.
                for(int i = 0; i < 9; i++) {
                    name.add("");
                    urlList.add("");
                }

                spinner = (Spinner) findViewById(R.id.spinner2);
                // Position 0 loads the local table; any other position fetches the device list of
                // that number, for example position 3 asks for listname "3".
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        switch(position) {
                            case 0:
                                DBAuslesen();           // Datenbank auslesen
                                break;
                            default:
                                getList(position);             // Liste abrufen
                                break;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // The stop entry only needs a click listener, so it is kept local instead of as a
                // field.
                final TextView radio0 = (TextView) findViewById(R.id.radio0);
                radio1 = (TextView) findViewById(R.id.radio1);
                radio2 = (TextView) findViewById(R.id.radio2);
                radio3 = (TextView) findViewById(R.id.radio3);
                radio4 = (TextView) findViewById(R.id.radio4);
                radio5 = (TextView) findViewById(R.id.radio5);
                radio6 = (TextView) findViewById(R.id.radio6);
                radio7 = (TextView) findViewById(R.id.radio7);
                radio8 = (TextView) findViewById(R.id.radio8);
                radio9 = (TextView) findViewById(R.id.radio9);

                streaming = (TextView) findViewById(R.id.play);

                // Each icon opens the editor for its slot through ChangeRadio, with slots counted
                // from 0.
                ImageView radio1Click = (ImageView) findViewById(R.id.imageView1);
                ImageView radio2Click = (ImageView) findViewById(R.id.imageView2);
                ImageView radio3Click = (ImageView) findViewById(R.id.imageView3);
                ImageView radio4Click = (ImageView) findViewById(R.id.imageView4);
                ImageView radio5Click = (ImageView) findViewById(R.id.imageView5);
                ImageView radio6Click = (ImageView) findViewById(R.id.imageView6);
                ImageView radio7Click = (ImageView) findViewById(R.id.imageView7);
                ImageView radio8Click = (ImageView) findViewById(R.id.imageView8);
                ImageView radio9Click = (ImageView) findViewById(R.id.imageView9);

                radio1Click.setOnClickListener(this);
                radio2Click.setOnClickListener(this);
                radio3Click.setOnClickListener(this);
                radio4Click.setOnClickListener(this);
                radio5Click.setOnClickListener(this);
                radio6Click.setOnClickListener(this);
                radio7Click.setOnClickListener(this);
                radio8Click.setOnClickListener(this);
                radio9Click.setOnClickListener(this);

                radio0.setOnClickListener(this);
                radio1.setOnClickListener(this);
                radio2.setOnClickListener(this);
                radio3.setOnClickListener(this);
                radio4.setOnClickListener(this);
                radio5.setOnClickListener(this);
                radio6.setOnClickListener(this);
                radio7.setOnClickListener(this);
                radio8.setOnClickListener(this);
                radio9.setOnClickListener(this);

                seekBar = (SeekBar) findViewById(R.id.seekBar2);

                // Only the end of a drag sends the volume, so one SetVolume request goes out per
                // gesture rather than one per progress step.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {}

                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The seek bar progress is passed as the DesiredVolume value unchanged.
                        setVolume(seekBar.getProgress());
                    }
                });

            } else finish();
        } else {        //WIFI nicht aktiviert
            Toast.makeText(this, R.string.no_wifi, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Wi-Fi is checked again because it may have been switched off while the activity was in
        // the background.
        final WifiManager wifi = (WifiManager) getSystemService( Context.WIFI_SERVICE);

        if(wifi.isWifiEnabled()) {      // WIFI aktiviert?
            // The slots are reloaded for the current source so that changes made in the
            // RadioChange screen show up on return.
            int i = spinner.getSelectedItemPosition();
            switch(i) {
                case 0:
                    DBAuslesen();           // Datenbank auslesen
                    break;
                default:
                    getList(i);             // Liste abrufen
                    break;
            }
            // getInfo leads to getVolume once the description is parsed; getRadioName runs on its
            // own and its result may arrive before or after the list, each one highlighting
            // against the streaming label at that moment.
            getInfo();                  // GetInfo
            getRadioName();
        } else {        //WIFI nicht aktiviert

            Toast.makeText(this, R.string.no_wifi, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {        // Receiver freigeben
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, which is the case when onCreate closed the activity early.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Wenn ClickEvent ein verwertbarer Input war.

    @Override
    public void onClick(View v) {
        // Slot TextViews start playback, the stop entry stops it, and the icons open the editor;
        // any other id is ignored.
        int id = v.getId();
        if (id == R.id.radio0) {
            // Stop passes a single space as the URL; sendRadio only checks the name "stop" and
            // builds a body without a URL, and every slot loses its highlight.
            sendRadio("stop"," ");   // http POST HardStop
            radio1.setTextColor(Color.BLACK);
            radio2.setTextColor(Color.BLACK);
            radio3.setTextColor(Color.BLACK);
            radio4.setTextColor(Color.BLACK);
            radio5.setTextColor(Color.BLACK);
            radio6.setTextColor(Color.BLACK);
            radio7.setTextColor(Color.BLACK);
            radio8.setTextColor(Color.BLACK);
            radio9.setTextColor(Color.BLACK);
        } else if (id == R.id.radio1) {
            // Slot view k+1 calls send(k); the highlight is set right away, before the device
            // answers.
            send(0);                // http POST
            radio1.setTextColor(Color.parseColor("#ffa412ff"));
            radio2.setTextColor(Color.BLACK);
            radio3.setTextColor(Color.BLACK);
            radio4.setTextColor(Color.BLACK);
            radio5.setTextColor(Color.BLACK);
            radio6.setTextColor(Color.BLACK);
            radio7.setTextColor(Color.BLACK);
            radio8.setTextColor(Color.BLACK);
            radio9.setTextColor(Color.BLACK);
        } else if (id == R.id.radio2) {
            send(1);                // http POST
            radio1.setTextColor(Color.BLACK);
            radio2.setTextColor(Color.parseColor("#ffa412ff"));
            radio3.setTextColor(Color.BLACK);
            radio4.setTextColor(Color.BLACK);
            radio5.setTextColor(Color.BLACK);
            radio6.setTextColor(Color.BLACK);
            radio7.setTextColor(Color.BLACK);
            radio8.setTextColor(Color.BLACK);
            radio9.setTextColor(Color.BLACK);
        } else if (id == R.id.radio3) {
            send(2);                // http POST
            radio1.setTextColor(Color.BLACK);
            radio2.setTextColor(Color.BLACK);
            radio3.setTextColor(Color.parseColor("#ffa412ff"));
            radio4.setTextColor(Color.BLACK);
            radio5.setTextColor(Color.BLACK);
            radio6.setTextColor(Color.BLACK);
            radio7.setTextColor(Color.BLACK);
            radio8.setTextColor(Color.BLACK);
            radio9.setTextColor(Color.BLACK);
        } else if (id == R.id.radio4) {
            send(3);                // http POST
            radio1.setTextColor(Color.BLACK);
            radio2.setTextColor(Color.BLACK);
            radio3.setTextColor(Color.BLACK);
            radio4.setTextColor(Color.parseColor("#ffa412ff"));
            radio5.setTextColor(Color.BLACK);
            radio6.setTextColor(Color.BLACK);
            radio7.setTextColor(Color.BLACK);
            radio8.setTextColor(Color.BLACK);
            radio9.setTextColor(Color.BLACK);
        } else if (id == R.id.radio5) {
            send(4);                // http POST
            radio1.setTextColor(Color.BLACK);
            radio2.setTextColor(Color.BLACK);
            radio3.setTextColor(Color.BLACK);
            radio4.setTextColor(Color.BLACK);
            radio5.setTextColor(Color.parseColor("#ffa412ff"));
            radio6.setTextColor(Color.BLACK);
            radio7.setTextColor(Color.BLACK);
            radio8.setTextColor(Color.BLACK);
            radio9.setTextColor(Color.BLACK);
        } else if (id == R.id.radio6) {
            send(5);                // http POST
            radio1.setTextColor(Color.BLACK);
            radio2.setTextColor(Color.BLACK);
            radio3.setTextColor(Color.BLACK);
            radio4.setTextColor(Color.BLACK);
            radio5.setTextColor(Color.BLACK);
            radio6.setTextColor(Color.parseColor("#ffa412ff"));
            radio7.setTextColor(Color.BLACK);
            radio8.setTextColor(Color.BLACK);
            radio9.setTextColor(Color.BLACK);
        } else if (id == R.id.radio7) {
            send(6);                // http POST
            radio1.setTextColor(Color.BLACK);
            radio2.setTextColor(Color.BLACK);
            radio3.setTextColor(Color.BLACK);
            radio4.setTextColor(Color.BLACK);
            radio5.setTextColor(Color.BLACK);
            radio6.setTextColor(Color.BLACK);
            radio7.setTextColor(Color.parseColor("#ffa412ff"));
            radio8.setTextColor(Color.BLACK);
            radio9.setTextColor(Color.BLACK);
        } else if (id == R.id.radio8) {
            send(7);                // http POST
            radio1.setTextColor(Color.BLACK);
            radio2.setTextColor(Color.BLACK);
            radio3.setTextColor(Color.BLACK);
            radio4.setTextColor(Color.BLACK);
            radio5.setTextColor(Color.BLACK);
            radio6.setTextColor(Color.BLACK);
            radio7.setTextColor(Color.BLACK);
            radio8.setTextColor(Color.parseColor("#ffa412ff"));
            radio9.setTextColor(Color.BLACK);
        } else if (id == R.id.radio9) {
            send(8);                // http POST
            radio1.setTextColor(Color.BLACK);
            radio2.setTextColor(Color.BLACK);
            radio3.setTextColor(Color.BLACK);
            radio4.setTextColor(Color.BLACK);
            radio5.setTextColor(Color.BLACK);
            radio6.setTextColor(Color.BLACK);
            radio7.setTextColor(Color.BLACK);
            radio8.setTextColor(Color.BLACK);
            radio9.setTextColor(Color.parseColor("#ffa412ff"));
        } else if (id == R.id.imageView1) {
            // Icon k+1 opens the editor for slot k, counted from 0 like send.
            ChangeRadio(0);             // Radio ändern
        } else if (id == R.id.imageView2) {
            ChangeRadio(1);             // Radio ändern
        } else if (id == R.id.imageView3) {
            ChangeRadio(2);             // Radio ändern
        } else if (id == R.id.imageView4) {
            ChangeRadio(3);             // Radio ändern
        } else if (id == R.id.imageView5) {
            ChangeRadio(4);             // Radio ändern
        } else if (id == R.id.imageView6) {
            ChangeRadio(5);             // Radio ändern
        } else if (id == R.id.imageView7) {
            ChangeRadio(6);             // Radio ändern
        } else if (id == R.id.imageView8) {
            ChangeRadio(7);             // Radio ändern
        } else if (id == R.id.imageView9) {
            ChangeRadio(8);             // Radio ändern
        }
    }

    // http POST to Audio Controller

    private void sendRadio(final String name, final String urlRadio) {
        // The name argument is both the label to show and the command switch: "stop" builds the
        // stop body, anything else builds a play body for that name and URL.
        new AsyncTask<Void, Void, Void> () {
            protected Void doInBackground(Void... noParameters) {
                // All device commands go to the same dolryplay.action endpoint on the device's own
                // IP address and port; only the JSON body differs between them.
                try {
                    // Connect to the web server
                    URL url = new URL("http://" + currentDevice.getDaldatecDevice().getIpAddress() + ":" + currentDevice.getDaldatecDevice().getPort() + "/api/v10/dolryplay.action");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    // Setup HttpURLConnection class to send and receive data
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Getting the output stream opens the connection, so the body must be written
                    // before the response is read.
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

                    // Send data
                    JSONObject object = new JSONObject();       // Var anlegen
                    JSONObject radio = new JSONObject();
                    JSONObject radiolist = new JSONObject();

                    // The stop body carries only mediatype "radio" and action "stop".
                    if(name.equals("stop")) {
                        try {
                            // Benötigte Daten hinzufügen
                            object.put("mediatype", "radio");
                            object.put("action", "stop");                   // Hard STOP Command
                            wr.writeBytes(object.toString());
                            wr.flush();
                            wr.close();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Benötigte Daten hinzufügen
                            radio.put("channelid", "");
                            radio.put("radiotype", "qingting");
                            radio.put("radiourl", urlRadio);
                            radio.put("radioname", name);

                            radiolist.put("radio", radio);

                            object.put("mediatype", "radio");
                            object.put("action", "play");
                            object.put("playmode", "sequence");
                            object.put("playtype", "nowplay");

                            object.put("radiolist", radiolist);

                            wr.writeBytes(object.toString());
                            wr.flush();
                            wr.close();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Get the server response

                    InputStream is = connection.getInputStream();
                    // HttpURLConnection throws an IOException here for an error status, which
                    // skips the label update below.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuffer responseUpdate = new StringBuffer();

                    // Lines are joined with a carriage return; the text is only written to the log
                    // here.
                    while ((line = rd.readLine()) != null) {
                        responseUpdate.append(line);
                        responseUpdate.append('\r');
                    }

                    rd.close();
                    // Put to log.
                    Log.e("Rsp: ", responseUpdate.toString());
                    // Views may only be changed on the UI thread; the label is set only after a
                    // response was read without an IOException.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // After a stop the label becomes a single space, which differs from
                            // the empty name that a padded slot shows.
                            if (name.equals("stop")) {
                                streaming.setText(" ");
                            } else {
                                streaming.setText(name);
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    // Exception has occurred.
                }
                return null;
            }
        }.execute();
    }

    // http POST, Liste abrufen

    private void getList(final int i) {
        // Fetches the device list numbered i, replaces name and urlList with it and rewrites the
        // nine slot views.
        new AsyncTask<Void, Void, Void> () {
            protected Void doInBackground(Void... noParameters) {
                try {
                    // Connect to the web server
                    URL url = new URL("http://" + currentDevice.getDaldatecDevice().getIpAddress() + ":" + currentDevice.getDaldatecDevice().getPort() + "/api/v10/dolryplay.action");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    // Setup HttpURLConnection class to send and receive data
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

                    // Send data
                    JSONObject object = new JSONObject();
                    JSONObject favoritequest = new JSONObject();
                    try {
                        // Benötigte Daten hinzufügen
                        favoritequest.put("listname", String.valueOf(i));
                        favoritequest.put("listtype", "qingting");
                        object.put("mediatype", "radio");
                        object.put("action", "getlist");
                        object.put("command", "querysong");

                        object.put("favoritequest", favoritequest);

                        wr.writeBytes(object.toString());
                        wr.flush();
                        wr.close();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Get the server response

                    InputStream is = connection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuffer responseUpdate = new StringBuffer();

                    while ((line = rd.readLine()) != null) {
                        responseUpdate.append(line);
                        responseUpdate.append('\r');
                    }

                    rd.close();
                    // Put to log.
                    Log.e("Rsp: ", responseUpdate.toString());

                    // New lists are filled here and handed to the UI thread, which alone swaps them
                    // into name and urlList, so nothing from the previously shown list remains mixed
                    // in with the new one and send() never reads a list still being filled.
                    final ArrayList<String> names = new ArrayList<>();                   // Listen newanlegen
                    final ArrayList<String> urls = new ArrayList<>();

                    // Parsing JSON Objekt

                    try {
                        // Expected answer shape is
                        // {"radiolist":{"radio":[{"radioname":...,"radiourl":...},...]}}; when a
                        // key is missing the JSONException stops the loop, entries read before it
                        // are kept and the rest is padding.
                        JSONObject jsonObject = new JSONObject(String.valueOf(responseUpdate));
                        JSONObject tmpJson = jsonObject.getJSONObject("radiolist");
                        JSONArray jsonObjectList = tmpJson.getJSONArray("radio");

                        // Parsing JSON Array und abspeichern in Liste

                        for(int i = 0; i < jsonObjectList.length();  i++) {
                            JSONObject jsonArrayObject = jsonObjectList.getJSONObject(i);
                            names.add(jsonArrayObject.getString("radioname"));
                            urls.add(jsonArrayObject.getString("radiourl"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Pads both lists to 10 entries so the UI code below and send() can read
                    // indexes 0 to 8 even when the device returns fewer stations or no list. A
                    // longer list is kept as is; only the first nine are shown.
                    if(names.size() < 10) {                  // Liste auffüllen
                        for(int i = names.size(); i < 10; i++) {
                            names.add("");
                            urls.add("");
                        }
                    }

                    // UI Thread

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The new lists are only published here, on the UI thread, in the same
                            // step that writes the views.
                            name = names;
                            urlList = urls;
                            // radio Buttons
                            radio1.setText("1. " + name.get(0));
                            if(name.get(0).equals(streaming.getText().toString())) {
                                radio1.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio1.setTextColor(Color.BLACK);
                            }

                            radio2.setText("2. " + name.get(1));
                            if(name.get(1).equals(streaming.getText().toString())) {
                                radio2.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio2.setTextColor(Color.BLACK);
                            }

                            radio3.setText("3. " + name.get(2));
                            if(name.get(2).equals(streaming.getText().toString())) {
                                radio3.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio3.setTextColor(Color.BLACK);
                            }

                            radio4.setText("4. " + name.get(3));
                            if(name.get(3).equals(streaming.getText().toString())) {
                                radio4.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio4.setTextColor(Color.BLACK);
                            }

                            radio5.setText("5. " + name.get(4));
                            if(name.get(4).equals(streaming.getText().toString())) {
                                radio5.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio5.setTextColor(Color.BLACK);
                            }

                            radio6.setText("6. " + name.get(5));
                            if(name.get(5).equals(streaming.getText().toString())) {
                                radio6.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio6.setTextColor(Color.BLACK);
                            }

                            radio7.setText("7. " + name.get(6));
                            if(name.get(6).equals(streaming.getText().toString())) {
                                radio7.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio7.setTextColor(Color.BLACK);
                            }

                            radio8.setText("8. " + name.get(7));
                            if(name.get(7).equals(streaming.getText().toString())) {
                                radio8.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio8.setTextColor(Color.BLACK);
                            }

                            radio9.setText("9. " + name.get(8));
                            if(name.get(8).equals(streaming.getText().toString())) {
                                radio9.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio9.setTextColor(Color.BLACK);
                            }

                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    // Exception has occurred.
                }
                return null;
            }
        }.execute();
    }

    // getRadioName, aktueller Sender

    private void getRadioName() {
        // Asks the device which station plays, shows it in the streaming label and highlights the
        // matching slot.
        new AsyncTask<Void, Void, Void> () {
            protected Void doInBackground(Void... noParameters) {
                try {
                    // Connect to the web server
                    URL url = new URL("http://" + currentDevice.getDaldatecDevice().getIpAddress() + ":" + currentDevice.getDaldatecDevice().getPort() + "/api/v10/dolryplay.action");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    // Setup HttpURLConnection class to send and receive data
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

                    // Send data
                    JSONObject object = new JSONObject();
                    try {
                        // Benötigte Daten hinzufügen
                        object.put("mediatype", "radio");
                        object.put("action", "querystatus");
                        wr.writeBytes(object.toString());
                        wr.flush();
                        wr.close();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Get the server response

                    InputStream is = connection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuffer responseUpdate = new StringBuffer();

                    while ((line = rd.readLine()) != null) {
                        responseUpdate.append(line);
                        responseUpdate.append('\r');
                    }

                    rd.close();
                    // Put to log.
                    Log.e("Rsp: ", responseUpdate.toString());

                    // Parse JSON

                    String sender;

                    try {
                        // Expected answer shape is {"playstatus":{"musicname":...}}, with
                        // musicname holding the name of the station being streamed.
                        JSONObject jsonObject = new JSONObject(String.valueOf(responseUpdate));

                        JSONObject tmpJson = jsonObject.getJSONObject("playstatus");

                        sender = tmpJson.getString("musicname");    // Name des Streaming Sender
                    } catch (JSONException e) {
                        // Any missing key yields a single space as the name.
                        sender = " ";
                        e.printStackTrace();
                    }

                    // An empty name is turned into a space as well: a padded slot reads "1. ", its
                    // substring(3) is "", and an empty name would therefore highlight every empty
                    // slot.
                    if(sender.length() == 0) {
                        sender = " ";
                    }

                    final String finalSender = sender;

                    // UI Thread

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // The name "stop" clears the label instead of being shown as a
                            // station.
                            if (finalSender.equals("stop")) {
                                streaming.setText("");
                            } else {
                                streaming.setText(finalSender);
                            }

                            // substring(3) drops the "N. " prefix, so "4. Jazz" is compared as
                            // "Jazz"; this needs slot text of at least three characters, as both
                            // list loaders write.
                            if(radio1.getText().toString().substring(3).equals(finalSender)) {
                                radio1.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio1.setTextColor(Color.BLACK);
                            }

                            if(radio2.getText().toString().substring(3).equals(finalSender)) {
                                radio2.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio2.setTextColor(Color.BLACK);
                            }

                            if(radio3.getText().toString().substring(3).equals(finalSender)) {
                                radio3.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio3.setTextColor(Color.BLACK);
                            }

                            if(radio4.getText().toString().substring(3).equals(finalSender)) {
                                radio4.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio4.setTextColor(Color.BLACK);
                            }

                            if(radio5.getText().toString().substring(3).equals(finalSender)) {
                                radio5.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio5.setTextColor(Color.BLACK);
                            }

                            if(radio6.getText().toString().substring(3).equals(finalSender)) {
                                radio6.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio6.setTextColor(Color.BLACK);
                            }

                            if(radio7.getText().toString().substring(3).equals(finalSender)) {
                                radio7.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio7.setTextColor(Color.BLACK);
                            }

                            if(radio8.getText().toString().substring(3).equals(finalSender)) {
                                radio8.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio8.setTextColor(Color.BLACK);
                            }

                            if(radio9.getText().toString().substring(3).equals(finalSender)) {
                                radio9.setTextColor(Color.parseColor("#ffa412ff"));
                            } else {
                                radio9.setTextColor(Color.BLACK);
                            }

                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    // Exception has occurred.
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns the name of the Radio row with this id, or null when there is none; with several
     * rows of the same id the last one read is returned.
     */
    private String getName(int id) {    // Senderame aus der Datenbank
        database = new RadioDB(this);
        SQLiteDatabase datenbank = database.getReadableDatabase();
        String back = null;
        // The id is an int turned into text, so only digits go into the query.
        Cursor cur = datenbank.rawQuery("select name from Radio where id == " + String.valueOf(id),null);
        while(cur.moveToNext()) {
            back = cur.getString(0);
        }
        cur.close();
        datenbank.close();
        return back;
    }

    /**
     * Same lookup as getName for the url column: null when no row has this id, the last row read
     * when several do.
     */
    private String getUrl(int id) {     // Streaming Url aus der Datenbank
        database = new RadioDB(this);
        SQLiteDatabase datenbank = database.getReadableDatabase();
        String back = null;
        Cursor cur = datenbank.rawQuery("select url from Radio where id == " + String.valueOf(id),null);
        while(cur.moveToNext()) {
            back = cur.getString(0);
        }
        cur.close();
        datenbank.close();
        return back;
    }

    // Send geklickte ID
    private void send(int id) {
        // Local rows use ids 1 to 9 while slots count from 0, so a click on slot 3 calls send(2),
        // which reads row 3.
        if(spinner.getSelectedItemPosition()==0) {
            sendRadio(getName(id+1),getUrl(id+1));              // Sender Stream starten
        } else {
            // name holds at least nine entries, from the filling in onCreate or the padding in
            // getList, so any slot index up to 8 is present.
            if(name.size() > 0) {
                sendRadio(name.get(id),urlList.get(id));        // Sender Stream starten
            }
        }
    }

    // Radio ändern
    private void ChangeRadio(int id) {
        // The editor receives the 0-based slot as "ID" and the current spinner position as
        // "Spinner", so it can tell a local slot from a device list slot.
        Intent i = new Intent(getBaseContext(),RadioChange.class);
        i.putExtra("ID", id);
        i.putExtra("Spinner", spinner.getSelectedItemPosition());
        startActivity(i);
    }

    // Datenbank auslesen
    private void DBAuslesen() {
        // Callers already run on the UI thread, where runOnUiThread executes the block at once;
        // the table is therefore read on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase datenbank = database.getReadableDatabase();

                // Only rows with ids 1 to 9 update a slot; any other id is skipped, and a slot
                // without a row keeps the text it had before.
                Cursor cur = datenbank.rawQuery("select id, name from Radio", null);

                while (cur.moveToNext()) {

                    if (cur.getInt(0) == 1) {
                        radio1.setText("1. " + cur.getString(1));
                        if (cur.getString(1).equals(streaming.getText().toString())) {
                            radio1.setTextColor(Color.parseColor("#ffa412ff"));
                        } else {
                            radio1.setTextColor(Color.BLACK);
                        }
                    } else if (cur.getInt(0) == 2) {
                        radio2.setText("2. " + cur.getString(1));
                        if (cur.getString(1).equals(streaming.getText().toString())) {
                            radio2.setTextColor(Color.parseColor("#ffa412ff"));
                        } else {
                            radio2.setTextColor(Color.BLACK);
                        }
                    } else if (cur.getInt(0) == 3) {
                        radio3.setText("3. " + cur.getString(1));
                        if (cur.getString(1).equals(streaming.getText().toString())) {
                            radio3.setTextColor(Color.parseColor("#ffa412ff"));
                        } else {
                            radio3.setTextColor(Color.BLACK);
                        }
                    } else if (cur.getInt(0) == 4) {
                        radio4.setText("4. " + cur.getString(1));
                        if (cur.getString(1).equals(streaming.getText().toString())) {
                            radio4.setTextColor(Color.parseColor("#ffa412ff"));
                        } else {
                            radio4.setTextColor(Color.BLACK);
                        }
                    } else if (cur.getInt(0) == 5) {
                        radio5.setText("5. " + cur.getString(1));
                        if (cur.getString(1).equals(streaming.getText().toString())) {
                            radio5.setTextColor(Color.parseColor("#ffa412ff"));
                        } else {
                            radio5.setTextColor(Color.BLACK);
                        }
                    } else if (cur.getInt(0) == 6) {
                        radio6.setText("6. " + cur.getString(1));
                        if (cur.getString(1).equals(streaming.getText().toString())) {
                            radio6.setTextColor(Color.parseColor("#ffa412ff"));
                        } else {
                            radio6.setTextColor(Color.BLACK);
                        }
                    } else if (cur.getInt(0) == 7) {
                        radio7.setText("7. " + cur.getString(1));
                        if (cur.getString(1).equals(streaming.getText().toString())) {
                            radio7.setTextColor(Color.parseColor("#ffa412ff"));
                        } else {
                            radio7.setTextColor(Color.BLACK);
                        }
                    } else if (cur.getInt(0) == 8) {
                        radio8.setText("8. " + cur.getString(1));
                        if (cur.getString(1).equals(streaming.getText().toString())) {
                            radio8.setTextColor(Color.parseColor("#ffa412ff"));
                        } else {
                            radio8.setTextColor(Color.BLACK);
                        }
                    } else if (cur.getInt(0) == 9) {
                        radio9.setText("9. " + cur.getString(1));
                        if (cur.getString(1).equals(streaming.getText().toString())) {
                            radio9.setTextColor(Color.parseColor("#ffa412ff"));
                        } else {
                            radio9.setTextColor(Color.BLACK);
                        }
                    }
                }
                cur.close();
                datenbank.close();
            }
        });
    }

    // UPNP Steuerung

    // http POST to Renderer

    private void getVolume() {
        // Sends a SOAP GetVolume request for instance 0 and the Master channel to the parsed
        // control path; the answer's CurrentVolume is written into the seek bar by
        // parseXMLAndStoreIt.
        new AsyncTask<Void, Void, Void> () {
            protected Void doInBackground(Void... noParameters) {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpPost httppost = new HttpPost("http://" + currentDevice.getDaldatecDevice().getIpAddress() + ":" + UPNPPort + UPNPControl );

                    StringEntity se = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"\n" +
                            "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "\n" +
                            "<s:Body>\n" +
                            "<u:GetVolume xmlns:u=\"" + Service + "\">\n" +
                            "<InstanceID>0</InstanceID>\n" +
                            "<Channel>Master</Channel>\n" +
                            " </u:GetVolume>\n" +
                            " </s:Body>\n" +
                            "</s:Envelope>","UTF-8");
                    // The request line repeated as a header, next to the SOAPAction and HOST
                    // headers that name the action and the device address with the UPnP port.
                    httppost.setHeader("POST", UPNPControl + " HTTP/1.1");
                    // The action is quoted and written as service type, "#", action name.
                    httppost.setHeader("SOAPAction", "\""+Service+"#GetVolume\"");

                    httppost.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");

                    httppost.setHeader("HOST", currentDevice.getDaldatecDevice().getIpAddress() + ":" + UPNPPort);

                    httppost.setEntity(se);

                    HttpResponse response = httpclient.execute(httppost);

                    InputStream is = response.getEntity().getContent();

                    XmlPullParser myparser = null;

                    try {
                        // Sets the current xml file
                        xmlFactoryObject = XmlPullParserFactory.newInstance();

                        myparser = xmlFactoryObject.newPullParser();

                        // With namespace processing off, element names are reported as written in
                        // the XML, so the cases in parseXMLAndStoreIt match the tag names
                        // literally.
                        myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                        myparser.setInput(is, null);

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }

                    // When the parser could not be created, myparser is null and
                    // parseXMLAndStoreIt ends in its own catch without changing any field.
                    parseXMLAndStoreIt(myparser);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes the connection, and the response stream with it.
                    httpclient.getConnectionManager().shutdown();
                }
                return null;
            }
        }.execute();
    }

    // Provide MediaRenderer description URL to get all the services etc

    private void getInfo(){            // Get description.xml (UDevice)
        // Fetches description.xml from the UPnP port, stores the control path and service type
        // from it, then starts getVolume.
        new AsyncTask<Void, Void, Void> () {
            protected Void doInBackground(Void... noParameters) {

                try {
                    URL url = new URL("http://" + currentDevice.getDaldatecDevice().getIpAddress() + ":" + UPNPPort + "/description.xml");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    XmlPullParser myparser = null;

                    // Reading may wait up to 10 seconds and connecting up to 15 seconds before the
                    // IOException branch below runs.
                    conn.setReadTimeout(10000);//milliseconds
                    conn.setConnectTimeout(15000);//milliseconds
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // Starts the query
                    conn.connect();

                    InputStream stream = conn.getInputStream();
                    try {
                        // Sets the current xml file
                        xmlFactoryObject = XmlPullParserFactory.newInstance();

                        myparser = xmlFactoryObject.newPullParser();

                        myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                        myparser.setInput(stream, null);

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }

                    // The description must be parsed before getVolume starts, since that request
                    // is built from UPNPControl and Service.
                    parseXMLAndStoreIt(myparser);
                    stream.close();
                    getVolume();

                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure on 49152 switches to 49153 and tries once more; a failure there
                    // leaves the port at 49153 and ends without another retry, and later calls
                    // start on 49153.
                    if(UPNPPort == 49152){
                        UPNPPort = 49153;
                        getInfo();
                    }
                }

                return null;
            }
        }.execute();
    }


    // PAarsing von XML Parameter

    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        // Walks the whole document, keeping the latest text and acting at each closing tag on the
        // element it closes, so the fields set depend on which document is parsed.
        int event;
        String text=null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                // getName is null for text events, which is why the switch on the name only
                // happens at a closing tag.
                String name=myParser.getName();
                switch (event){
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        // For an element like <controlURL>/x</controlURL>, this holds "/x" when
                        // its closing tag is reached.
                        text = myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        switch (name)
                        {
                            case "controlURL":
                                // Every matching controlURL overwrites the previous one, so the
                                // last match in the document is kept.
                                if(text.contains("RenderingControl")){
                                    Log.e("Test: ",text);
                                    UPNPControl = text;
                                } else if(text.contains("/upnp/control/control1")){
                                    Log.e("Test: ",text);
                                    UPNPControl = text;
                                }
                                break;
                            case "serviceType":
                                // Only a service type containing RenderingControl is kept; other
                                // services in the description leave Service unchanged.
                                if (text.contains("RenderingControl")){
                                    Log.e("Test: ",text);
                                    Service = text;
                                }
                                break;
                            case "CurrentVolume":
                                Log.e("Volume: ",text);
                                // Integer.valueOf throws for non-numeric text, which lands in the
                                // catch below and ends the parse.
                                seekBar.setProgress(Integer.valueOf(text));
                                break;
                            default:
                                break;
                        }
                        break;
                }
                event = myParser.next();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    // http POST to Renderer

    private void setVolume( final int Volume ) {
        // Sends a SOAP SetVolume request for instance 0 and the Master channel; for progress 35
        // the body carries <DesiredVolume>35</DesiredVolume>.
        new AsyncTask<Void, Void, Void> () {
            protected Void doInBackground(Void... noParameters) {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    // Uses the control path and port found by getInfo, so a call made before the
                    // description is parsed has no real path to post to.
                    HttpPost httppost = new HttpPost("http://" +  currentDevice.getDaldatecDevice().getIpAddress() + ":" + UPNPPort + UPNPControl);

                    StringEntity se = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"\n" +
                            "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "\n" +
                            "<s:Body>\n" +
                            "<u:SetVolume xmlns:u=\"" + Service + "\">\n" +
                            "<InstanceID>0</InstanceID>\n" +
                            "<Channel>Master</Channel>\n" +
                            "<DesiredVolume>" + String.valueOf(Volume) + "</DesiredVolume>\n" +
                            "</u:SetVolume>\n" +
                            "</s:Body>\n" +
                            "</s:Envelope>","UTF-8");

                    httppost.setEntity(se);
                    httppost.setHeader("POST", UPNPControl + " HTTP/1.1");
                    httppost.setHeader("SOAPAction", "\""+Service+"#SetVolume\"");
                    httppost.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");

                    httppost.setHeader("HOST", currentDevice.getDaldatecDevice().getIpAddress() + ":" + UPNPPort);

                    // The answer is only read and logged; the seek bar is not changed from it.
                    HttpResponse response = httpclient.execute(httppost);

                    // Get the server response

                    InputStream is = response.getEntity().getContent();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuffer responseUpdate = new StringBuffer();

                    while ((line = rd.readLine()) != null) {
                        responseUpdate.append(line);
                        responseUpdate.append('\r');
                    }

                    rd.close();
                    // Put to log.
                    Log.e("Test:", responseUpdate.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes the connection, and the response stream with it.
                    httpclient.getConnectionManager().shutdown();
                }
                return null;
            }
        }.execute();
    }

    // BroadcastReceiver ( Für Status des WIFI Interfaces )

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final WifiManager wifi = (WifiManager) context.getSystemService( Context.WIFI_SERVICE);

            // isWifiEnabled is true only in the enabled state, so any change to another state,
            // including the switch-off in progress, closes the activity after a toast.
            if(!wifi.isWifiEnabled()) {
                Toast.makeText(getApplicationContext() , R.string.no_wifi , Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };  // Broadcast
}   // Radio View Manager
