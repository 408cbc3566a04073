/*
 * Records an exercise session as an Android service. On start it empties the session tables,
 * requests AMap location fixes every 2 seconds, binds to WatchService for step, calorie and pulse
 * callbacks, and runs a main-thread timer for elapsed time. Each fix is filtered into a distance
 * sum, a GPS row and a CSV broadcast, and each completed kilometre adds a pace row. Watch
 * callbacks add heart-rate and step/calorie rows measured from a baseline. The summary in
 * mbaseInfo is updated throughout and saved in onDestroy. startLocation resets the shared state
 * and stopLocation undoes the bindings and timer.
 */
package com.melvira.emphealth.location;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.melvira.emphealth.IWatchService;
import com.melvira.emphealth.bean.baseInfo;
import com.melvira.emphealth.bean.gpsInfo;
import com.melvira.emphealth.bean.hrInfo;
import com.melvira.emphealth.bean.paceInfo;
import com.melvira.emphealth.bean.stepCalorieInfo;
import com.melvira.emphealth.service.WatchCallback;
import com.melvira.emphealth.service.WatchService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;

public class LocationService extends NotiService {
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    /**
     * Numbers accepted fixes in the CSV broadcast; startLocation does not reset it.
     */
    private int locationCount;
    /**
     * Watch readings at session start; reported step and calorie totals are measured from these.
     */
    private int initialSteps, initialCalories;
    /**
     * False until the first onStepData of a session captures the baseline; stopLocation clears it
     * so the next session takes a new one.
     */
    private boolean initialFlag;
    /**
     * Equatorial Earth radius in metres, used as the sphere radius in getDistance.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    /**
     * One formatter shared by every formatUTC call; its pattern is changed in place, so the
     * synchronized method serialises access.
     */
    private static SimpleDateFormat sdf;
    /**
     * Previous watch readings, used to store per-callback increments rather than totals.
     */
    private int lastStep = 0, lastCalorie = 0;
    /**
     * Metres summed from accepted fixes, kept fractional; only truncated copies are stored or
     * broadcast.
     */
    private double distanceSum = 0;
    /**
     * Next kilometre milestone to report; starting at 1 means the first milestone is passed once
     * the sum goes over 1000 m.
     */
    private int distanceSumCount = 1;
    /**
     * Fix the next step is measured from; it is null at session start, so the first fix adds no
     * distance.
     */
    private AMapLocation previousAMapLocation;
    private baseInfo mbaseInfo = new baseInfo();
    /**
     * Speeds of all fixes since the last milestone; averaged and cleared when a milestone is
     * passed.
     */
    private List<Float> speedList = new ArrayList<>();
    private IWifiAutoCloseDelegate mWifiAutoCloseDelegate = new WifiAutoCloseDelegate();
    /**
     * Set in onStartCommand only when the delegate reports itself useful; otherwise the listener
     * skips the delegate.
     */
    private boolean mIsWifiCloseable = false;
    /**
     * Elapsed milliseconds on the uptime clock since startTime, which startLocation sets.
     */
    private long secondsRecord = 0;
    private long startTime = 0;
    private Handler countHandler;
    private String exerciseTime = "00:00:00";
    /**
     * Seconds field of the previous tick, so a broadcast goes out only when the shown second
     * changes.
     */
    private long oldSec = 0;
    private Runnable countRunnable = new Runnable() {
        @Override
        public void run() {
            // Splits elapsed milliseconds into h:m:s; for example 3725000 ms is 3725 s, giving 1
            // h, 2 min, 5 s, formatted as 01:02:05.
            secondsRecord = SystemClock.uptimeMillis() - startTime;
            long seconds = secondsRecord / 1000 % 60;
            long minutes = secondsRecord / 1000 / 60 % 60;
            long hour = secondsRecord / 1000 / 60 / 60;
            exerciseTime = String.format("%02d:%02d:%02d", hour, minutes, seconds);
            // Reposts itself with no delay, so it keeps running on the main looper until
            // stopLocation removes it.
            countHandler.postDelayed(this, 0);
            // Broadcasting and updating the summary duration only on a change of the seconds field
            // limits both to about once per second.
            if (oldSec != seconds) {
                Intent sendIntent = new Intent("ss_exercise_time");
                sendIntent.setPackage(getPackageName());
                sendIntent.putExtra("exerciseTime", exerciseTime);
                sendBroadcast(sendIntent);
                mbaseInfo.setduration(exerciseTime);
            }
            oldSec = seconds;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tables are emptied before startLocation runs, so the rows this session writes are not
        // deleted.
        super.onStartCommand(intent, flags, startId);
        applyNotiKeepMech();
        if (mWifiAutoCloseDelegate.isUseful(getApplicationContext())){
            this.mIsWifiCloseable = true;
            this.mWifiAutoCloseDelegate.initOnServiceStarted(getApplicationContext());
        }
        cleardb();
        startLocation();
        bindService(new Intent(getApplicationContext(), LocationService.class), mInnerConnection, BIND_AUTO_CREATE);
        // START_STICKY lets the system recreate the service after it is killed, and onStartCommand
        // then runs again, clearing the tables and starting a new session.
        return START_STICKY;
    }

    /**
     * Deletes every row of all five session tables, so the database holds only one session's data
     * at a time.
     */
    private void cleardb(){
        LitePal.deleteAll(baseInfo.class);
        LitePal.deleteAll(gpsInfo.class);
        LitePal.deleteAll(hrInfo.class);
        LitePal.deleteAll(paceInfo.class);
        LitePal.deleteAll(stepCalorieInfo.class);
    }

    private ServiceConnection mInnerConnection;
    private IWatchService watchService;
    /**
     * Builds a new connection on each call and binds to WatchService; once connected,
     * watchCallback is registered so step and pulse data start to arrive.
     */
    private void startBind() {
        mInnerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.e("0506", "ServiceConnected");
                try {
                    // asInterface wraps the binder in the AIDL proxy; if it throws, watchService
                    // keeps its earlier value and the null check below decides whether to
                    // register.
                    watchService = IWatchService.Stub.asInterface(service);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (watchService != null) {
                    try {
                        Log.e("0506", "ServiceRegisterCallback");
                        watchService.registerCallback(watchCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Intent intent = new Intent();
                intent.setAction(".service.WatchService");
                startService(Utils.getExplicitIntent(getApplicationContext(), intent));
            }
        };
        Intent mIntent = new Intent(this, WatchService.class);
        bindService(mIntent, mInnerConnection, BIND_AUTO_CREATE);
    }

    /**
     * 根据经纬度算距离
     *
     * @param longt1 经度1
     * @param lat1   纬度1
     * @param longt2 经度2
     * @param lat2   纬度2
     */
    public static double getDistance(double longt1, double lat1, double longt2,
                                     double lat2) {
        // Places both points on a sphere of EARTH_RADIUS in Cartesian coordinates and takes the
        // straight chord length l. It then gets the arc length from the central angle by the law
        // of cosines: acos((2R² − l²) / 2R²) × R.
        double x, y, out;
        double PI = Math.PI;
        double a = rad(lat1);
        double b = rad(lat2);
        double c = rad(longt1);
        double d = rad(longt2);
        // Latitudes become polar angles measured from the north pole: 30° N (0.5236 rad) gives π/2
        // − 0.5236 ≈ 1.047, and 30° S gives ≈ 2.094.
        if (a < 0) {
            a = (PI / 2) + Math.abs(a);
        } else {
            a = (PI / 2) - Math.abs(a);
        }
        // Negative longitudes are mapped to the same angle within 0..2π; for example −90° becomes
        // 3π/2.
        if (c < 0) {
            c = (2 * PI) - Math.abs(c);
        }
        if (b < 0) {
            b = (PI / 2) + Math.abs((b));
        } else {
            b = (PI / 2) - Math.abs(b);
        }
        if (d < 0) {
            d = (2 * PI) - Math.abs(d);
        }
        x = Math.cos(c) * EARTH_RADIUS * Math.sin(a);
        y = Math.sin(c) * EARTH_RADIUS * Math.sin(a);
        double z = EARTH_RADIUS * Math.cos(a);
        double x1 = Math.cos(d) * EARTH_RADIUS * Math.sin(b);
        double y1 = Math.sin(d) * EARTH_RADIUS * Math.sin(b);
        double z1 = EARTH_RADIUS * Math.cos(b);
        double l = Math.sqrt((x - x1) * (x - x1)
                + (y - y1) * (y - y1)
                + (z - z1) * (z - z1));
        // For identical points l is 0, the acos argument is 1 and the result is 0, which the
        // caller treats as no movement. For points 0.0001° of latitude apart, l ≈ 11.1 m and the
        // arc is practically the same length.
        out = Math.acos((EARTH_RADIUS * EARTH_RADIUS + EARTH_RADIUS
                * EARTH_RADIUS - l * l)
                / (2 * EARTH_RADIUS * EARTH_RADIUS))
                * EARTH_RADIUS;
        return out;
    }

    /**
     * 转化为弧度(rad)
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    @Override
    public void onDestroy() {
        // The end time is stamped and the summary saved before the stop broadcast and before
        // stopLocation.
        mbaseInfo.setendTime(String.valueOf(System.currentTimeMillis()));
        mbaseInfo.save();
        Intent intent = new Intent("ss_exercise_state");
        intent.putExtra("exerciseState", "stop");
        intent.setPackage(getPackageName());
        Log.e("0506", "send...");
        sendBroadcast(intent);
        unApplyNotiKeepMech();
        Log.e("0506", "stopLservice");
        stopLocation();
        super.onDestroy();
    }

    void startLocation() {
        // Ends any running session first, so a repeated call does not leave a second binding or
        // timer active.
        stopLocation();
        Intent intent = new Intent("ss_exercise_state");
        intent.putExtra("exerciseState", "start");
        intent.setPackage(getPackageName());
        Log.e("0506", "send...");
        sendBroadcast(intent);
        // Per-session distance state is reset here; the step baseline is cleared by stopLocation
        // instead.
        distanceSum = 0;
        distanceSumCount = 1;
        previousAMapLocation = null;
        speedList.clear();
        // A fresh summary object replaces the previous session's, and the next save writes this
        // one.
        mbaseInfo = new baseInfo();
        startBind();
        // The client is created once and reused across sessions; only its options are rebuilt.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(this.getApplicationContext());
        }
        mLocationOption = new AMapLocationClientOption();
        // High-accuracy mode with GPS first, continuous fixes every 2000 ms and no cached fixes,
        // so each callback carries a new reading.
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setGpsFirst(true);
        mLocationOption.setSensorEnable(true);
        mLocationOption.setOnceLocation(false);
        mLocationOption.setLocationCacheEnable(false);
        mLocationOption.setInterval(2000);
        mLocationOption.setNeedAddress(true);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.setLocationListener(locationListener);
        mLocationClient.startLocation();
        startTime = SystemClock.uptimeMillis();
        // The handler runs on the main looper, so countRunnable and its broadcasts run on the main
        // thread.
        countHandler = new Handler(Looper.getMainLooper());
        countHandler.postDelayed(countRunnable, 0);
        // The start time is wall-clock epoch milliseconds, unlike the uptime clock the timer uses.
        mbaseInfo.setstartTime(String.valueOf(System.currentTimeMillis()));
    }


    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // The fix is processed first; the Wi-Fi delegate is told only if onStartCommand
            // enabled it.
            sendLocationBroadcast(aMapLocation);
            handleDistance(aMapLocation);
            if (!mIsWifiCloseable){
                return;
            }
            // An error code of 0 is a successful fix; any other code is passed to onLocateFail.
            if (aMapLocation.getErrorCode() == 0){
                mWifiAutoCloseDelegate.onLocateSuccess(getApplicationContext(),
                        PowerManagerUtil.getInstance().isScreenOn(getApplicationContext()),
                        NetUtil.getInstance().isMobileAva(getApplicationContext()));
            }else{
                mWifiAutoCloseDelegate.onLocateFail(getApplicationContext(), aMapLocation.getErrorCode(),
                        PowerManagerUtil.getInstance().isScreenOn(getApplicationContext()),
                        NetUtil.getInstance().isWifiCon(getApplicationContext()));
            }
        }

        private void handleDistance(AMapLocation aMapLocation) {

        }

        // Measures the step from the previous fix and filters it. An accepted step is added to the
        // sum, checked for a kilometre milestone, stored as a GPS row and broadcast as a CSV line;
        // a rejected step produces no row and no broadcast.
        private void sendLocationBroadcast(AMapLocation aMapLocation) {
            Log.e("0506", "lat" + aMapLocation.getLatitude());
            double distance = .0;
            // Each fix's speed is collected, including fixes the distance filter below rejects.
            speedList.add(aMapLocation.getSpeed());
            if (previousAMapLocation != null) {
                distance = getDistance(previousAMapLocation.getLongitude(), previousAMapLocation.getLatitude(),
                        aMapLocation.getLongitude(), aMapLocation.getLatitude());
            }
            // The reference fix moves on even when this step is rejected, so one jump is not
            // measured again against the older point.
            previousAMapLocation = aMapLocation;
            // Jumps over 20 m and zero movement are ignored
            if (distance > 20 || distance == 0) {

            } else {
                // The sum keeps each step's fraction; the stored and broadcast totals are whole
                // metres.
                distanceSum += distance;
                mbaseInfo.setdistance((int) distanceSum);
                Log.e("0506", "distanceSum:" + distanceSum);
                // The first milestone fires once the sum passes 1000 m, then 2000 m, and so on;
                // since an accepted step adds at most 20 m, one fix passes at most one milestone.
                if (distanceSum > 1000 * distanceSumCount) {
                    Intent intent = new Intent("ss_exercise_log");
                    intent.setPackage(getPackageName());
                    intent.putExtra("exerciseLog", "Sum:" + (int) distanceSum + "  Count:" + distanceSumCount + "  Time:" + formatUTC(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                    sendBroadcast(intent);
                    // The average covers fixes since the last milestone and is only logged;
                    // clearing the list starts the next kilometre fresh.
                    float speedAve = getListAverage(speedList);
                    Log.e("0506", "speedAve:" + (speedAve == 0 ? 1 : speedAve));
                    speedList.clear();
                    // The pace row records which kilometre was completed, not a speed; the second
                    // milestone, for example, stores 2.
                    addPaceData(distanceSumCount, String.valueOf(System.currentTimeMillis()));
                    distanceSumCount++;
                }
                locationCount++;
                long nowTimeLong = System.currentTimeMillis();
                // CSV fields in order: count, formatted current time, latitude, longitude, speed,
                // formatted fix time and whole metres, each followed by a comma.
                StringBuffer sb = new StringBuffer();
                sb.append(locationCount);
                sb.append(",");
                sb.append(formatUTC(nowTimeLong, "yyyy-MM-dd HH:mm:ss"));
                sb.append(",");
                if (aMapLocation == null) {
                    sb.append("null");
                    sb.append(",");
                } else {
                    sb.append(aMapLocation.getLatitude());
                    sb.append(",");
                    sb.append(aMapLocation.getLongitude());
                    sb.append(",");
                    sb.append(aMapLocation.getSpeed());
                    sb.append(",");
                    sb.append(formatUTC(aMapLocation.getTime(), "yyyy-MM-dd HH:mm:ss"));
                    sb.append(",");
                    sb.append((int) distanceSum);
                    sb.append(",");
                    Log.e("0506", "altitude:" + aMapLocation.getAltitude());
                    // Values are rounded by formatting and then parsing: coordinates to 7
                    // decimals, and speed and step distance to 2, so a 3.14159 m step is stored as
                    // 3.14.
                    DecimalFormat decimalFormat = new DecimalFormat("0.0000000");
                    DecimalFormat distaceFormat = new DecimalFormat("0.00");
                    addGpsData(Double.parseDouble(decimalFormat.format(aMapLocation.getLatitude())), Double.parseDouble(decimalFormat.format(aMapLocation.getLongitude())), Float.parseFloat(distaceFormat.format(aMapLocation.getSpeed())),
                            aMapLocation.getAltitude(), String.valueOf(aMapLocation.getTime()), Double.parseDouble(distaceFormat.format(distance)));
                }

                Intent intent = new Intent("ss_background_location_filter");
                intent.setPackage(getPackageName());
                intent.putExtra("result", sb.toString());
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Each part checks its own state first, so this runs even before anything was started, as it
     * does on startLocation's first call.
     */
    void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
        if (mInnerConnection != null) {
            try {
                // If the binding exists but WatchService has not connected, watchService can be
                // null; the exception is caught and logged, and the unbind below still happens.
                this.watchService.unregisterCallback(watchCallback);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("0506", "err:" + e.getMessage());
            }
            unbindService(mInnerConnection);
            // Clearing the connection marks that nothing is bound, so a second call skips the
            // unregister and unbind.
            mInnerConnection = null;
        }
        if (countHandler != null) {
            countHandler.removeCallbacks(countRunnable);
        }
        // Makes the next session's first step reading set a new baseline.
        initialFlag = false;
    }

    private WatchCallback watchCallback = new WatchCallback() {
        @Override
        public void onStepData(int steps, int distance, int calories) {
            if (!initialFlag) {
                initialSteps = steps;
                lastStep = steps;
                lastCalorie = calories;
                initialCalories = calories;
                initialFlag = true;
            } else {
                Intent intent = new Intent("ss_exercise_step_calorie");
                intent.setPackage(getPackageName());
                intent.putExtra("exerciseSteps", String.valueOf(steps - initialSteps));
                // The broadcast shows calories divided by 1000 with two decimals, so 1250 raw
                // units becomes 1.25; the rows and the summary keep raw units.
                intent.putExtra("exerciseCalorie", String.format("%.2f", (float) (calories - initialCalories) / 1000));
                // With a baseline of 1000 steps, a previous reading of 1040 and 1055 now, the row
                // stores 15 and the session total is 55.
                addStepCalorieData(steps - lastStep, calories - lastCalorie, String.valueOf(System.currentTimeMillis()));
                mbaseInfo.setfinallyStep(steps - initialSteps);
                mbaseInfo.setfinallyCalorie(calories - initialCalories);
                lastStep = steps;
                lastCalorie = calories;
                sendBroadcast(intent);
            }
        }

        @Override
        public void onPulseData(int pulse, int bloodPressureHigh, int bloodPressureLow) {
            // Each pulse reading is stored and broadcast; the blood pressure values are not used.
            addHrData(pulse, String.valueOf(System.currentTimeMillis()));
            Intent intent = new Intent("ss_exercise_hr");
            intent.setPackage(getPackageName());
            intent.putExtra("exerciseHr", String.valueOf(pulse));
            sendBroadcast(intent);
        }
    };

    /**
     * Arithmetic mean of the list; an empty list would give 0/0, but the only caller runs after
     * the current fix's speed has been added.
     */
    private float getListAverage(List<Float> mList) {
        float numSum = 0;
        for (int i = 0; i < mList.size(); i++) {
            numSum += mList.get(i);
        }
        Log.e("0506", "average:" + (numSum / mList.size()));
        return (numSum / mList.size());
    }

    /**
     * Formats epoch milliseconds with the given pattern, using yyyy-MM-dd HH:mm:ss when the
     * pattern is null or empty. The shared formatter is created once with Locale.CHINA and later
     * calls only change its pattern. If construction throws, it stays null and "NULL" is returned.
     */
    public static synchronized String formatUTC(long l, String strPattern) {
        if (TextUtils.isEmpty(strPattern)) {
            strPattern = "yyyy-MM-dd HH:mm:ss";
        }
        if (sdf == null) {
            try {
                sdf = new SimpleDateFormat(strPattern, Locale.CHINA);
            } catch (Throwable e) {
            }
        } else {
            sdf.applyPattern(strPattern);
        }
        return sdf == null ? "NULL" : sdf.format(l);
    }

    /**
     * Each add method builds a new row and saves it at once, one insert per call.
     */
    private void addPaceData(int pace, String time) {
        paceInfo myPaceInfo = new paceInfo();
        myPaceInfo.setpace(pace);
        myPaceInfo.settime(time);
        myPaceInfo.save();
    }

    private void addHrData(int hr, String time) {
        hrInfo myHRinfo = new hrInfo();
        myHRinfo.sethr(hr);
        myHRinfo.settime(time);
        myHRinfo.save();
    }

    private void addStepCalorieData(int step, int calorie, String time) {
        stepCalorieInfo mystepCalorieInfo = new stepCalorieInfo();
        mystepCalorieInfo.setstep(step);
        mystepCalorieInfo.setcalorie(calorie);
        mystepCalorieInfo.settime(time);
        mystepCalorieInfo.save();
    }

    private void addGpsData(double lat, double lng, float speed, double altitude, String time, double distance) {
        gpsInfo myGpsInfo = new gpsInfo();
        myGpsInfo.setlat(lat);
        myGpsInfo.setlng(lng);
        myGpsInfo.setspeed(speed);
        // Altitude is cut to an int before it is stored.
        myGpsInfo.setaltitude((int) altitude);
        myGpsInfo.settime(time);
        myGpsInfo.setdistance(distance);
        myGpsInfo.save();
    }

}
