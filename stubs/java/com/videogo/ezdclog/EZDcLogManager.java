// Stand-in for the vendor Open SDK's log uploader (com.videogo.ezdclog.EZDcLogManager): submit
// uploads the parameters (as JSON) and the statistics text to the platform server's log path, in
// order, from one background thread.
package com.videogo.ezdclog;

import com.google.gson.Gson;
import com.videogo.exception.BaseException;
import com.videogo.ezdclog.params.EZLogRtcDetailParams;
import com.videogo.ezdclog.params.EZLogRtcStatisticsParams;
import com.videogo.openapi.annotation.HttpParam;
import com.videogo.openapi.bean.BaseInfo;
import com.videogo.openapi.model.ApiResponse;
import com.videogo.util.LogUtil;
import com.videogo.util.RestfulUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EZDcLogManager {

    private static final String TAG = "EZDcLogManager";
    private static final EZDcLogManager sInstance = new EZDcLogManager();

    private final ExecutorService mUploader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "dclog upload");
        thread.setDaemon(true);
        return thread;
    });

    public static EZDcLogManager getInstance() {
        return sInstance;
    }

    public void submit(EZLogRtcStatisticsParams params, String statistics) {
        upload("rtc_statistics", params, statistics);
    }

    public void submit(EZLogRtcDetailParams params, String statistics) {
        upload("rtc_detail", params, statistics);
    }

    private void upload(final String type, Object params, final String statistics) {
        final String json = new Gson().toJson(params);
        mUploader.execute(() -> {
            try {
                RestfulUtils.getInstance().post(new BaseInfo() {
                    @HttpParam(name = "type")
                    private String mType = type;
                    @HttpParam(name = "params")
                    private String mParams = json;
                    @HttpParam(name = "statistics")
                    private String mStatistics = statistics;
                }, "/api/log/submit", new ApiResponse() {
                    @Override
                    public Object parse(String response) throws BaseException {
                        return parseCode(response);
                    }
                });
            } catch (BaseException e) {
                LogUtil.e(TAG, "log upload failed: " + e.getMessage() + " (" + e.getErrorCode() + ")");
            }
        });
    }
}
