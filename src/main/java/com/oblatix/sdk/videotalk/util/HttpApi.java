/*
 * Static helpers that call a streaming and conference backend through the EzvizAPI and
 * RestfulUtils clients and turn each reply into a result or a BaseException. Each method builds a
 * URL, an anonymous BaseInfo whose @HttpParam fields carry the request parameters, and an
 * anonymous ApiResponse that checks and parses the body. Every ApiResponse overrides parseCode
 * with the same fallback: when the base check throws, the body's top-level "code" is compared with
 * "200" and the original exception is rethrown only if that also fails. The methods share no state
 * and each returns its result directly to the caller.
 */
package com.oblatix.sdk.videotalk.util;

import android.text.TextUtils;

import com.oblatix.sdk.videotalk.EvcErrorMessage;
import com.oblatix.sdk.videotalk.bean.ServerInfo;
import com.oblatix.sdk.videotalk.util.resp.RoomInfoResp;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.annotation.HttpParam;
import com.videogo.openapi.bean.BaseInfo;
import com.videogo.openapi.model.ApiResponse;
import com.videogo.util.JsonTools;
import com.videogo.util.ReflectionUtils;
import com.videogo.util.RestfulUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {
	private static final String TAG = HttpApi.class.getSimpleName();

	/**
	 * Returns null, not an exception, when the call succeeds but data or data.streamServerConfig
	 * is missing, so callers must check for null.
	 */
	public static ServerInfo getServerInfo(String deviceSerial)
			throws BaseException {

		// The serial is appended without encoding, so it forms the last path segment exactly as
		// passed.
		String url = "/api/route/streaming/dual/video/" + deviceSerial;

		// The get call hands back whatever parse returns, which is why the cast to ServerInfo is
		// needed.
		return (ServerInfo) EzvizAPI.getInstance().get(url,
				new ApiResponse() {
					@Override
					public Object parse(String response) throws BaseException,
							JSONException {

						// Unlike the other methods, parse calls parseCode itself. An error body
						// throws here, and a false return without a throw leaves serverInfo null.
						boolean ret = parseCode(response);
						ServerInfo serverInfo = null;

						if (ret) {

							// The body is parsed again here because parseCode's JSONObject is
							// local to it and not shared.
							JSONObject rootObj = new JSONObject(response);
							JSONObject jsonObject = rootObj
									.optJSONObject("data");
							if (jsonObject != null) {
								JSONObject neededJson = jsonObject
										.optJSONObject("streamServerConfig");
								if (neededJson != null) {

									serverInfo = new ServerInfo();
									// The ServerInfo is filled only from the nested
									// streamServerConfig object, not from data or the root.
									ReflectionUtils.convJSONToObject(
											neededJson, serverInfo);
								}

							}

						}

						return serverInfo;
					}

					@Override
					public boolean parseCode(String response)
							throws BaseException {
						// Example: if the base check throws on {"code":"200"} or {"code":200},
						// optString yields "200" in both cases and true is returned. With "500",
						// or with no code key (optString gives ""), the original exception is
						// rethrown.
						boolean isSuc = false;
						try {
							isSuc = super.parseCode(response);
						} catch (BaseException e) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String resultCode = jsonObject
										.optString("code");
								isSuc = String.valueOf(200).equals(
										resultCode);
							} catch (JSONException ex) {
								// A body that is not JSON leaves isSuc false and so ends in the
								// rethrow above.
								ex.printStackTrace();
							}
							// The base check's exception is rethrown rather than a new one, so the
							// caller sees its code and message.
							if (!isSuc)
								throw e;
						}
						return isSuc;
					}
				});
	}

	/**
	 * Returns the raw response text, not the parsed RoomInfoResp. The parse here only rejects
	 * bodies that are malformed, empty or carry a meta code other than 200. Null or empty
	 * arguments are sent as empty strings.
	 */
	public static String genRoomInfoByPassword(final String password, final String customId, final String limit)
			throws BaseException {
		// Creates a conference room from the password, customId and limit values.
		String url = "/api/v3/conference/gen";

		// Arguments are the parameter object, the URL and the parser. The cast to String matches
		// parse returning the raw response.
		return (String) (RestfulUtils.getInstance()).post(
				new BaseInfo() {
					// Each @HttpParam field becomes a request parameter under the given name. The
					// initializers run when the anonymous object is built, so they read the
					// method's final arguments at call time.
					@HttpParam(name = "password")
					private String mPassword = TextUtils.isEmpty(password) ? ""
							: password;
					@HttpParam(name = "customId")
					private String mCustomId = TextUtils.isEmpty(customId) ? ""
							: customId;
					@HttpParam(name = "limit")
					private String mLimit = TextUtils.isEmpty(limit) ? ""
							: limit;
				}, url, new ApiResponse() {
					@Override
					public Object parse(String response) throws BaseException,
							JSONException {
						RoomInfoResp roomInfoResp = null;
						try{
							// Any failure inside fromJson, not only malformed JSON, is reported
							// with code 400030.
							roomInfoResp =  JsonTools.fromJson(response,
									RoomInfoResp.class);
						} catch (Exception e) {
							throw new BaseException("json 解析出错", 400030);
						}
						// A null result, for example from an empty body, is reported with the
						// room-info failure code rather than 400030.
						if (null == roomInfoResp) {
							throw new BaseException(EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.desc,
									EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.code);
						}
						// A meta code other than 200 becomes the thrown exception's code, with the
						// server's message.
						if (roomInfoResp.meta.code != 200) {
							throw new BaseException(roomInfoResp.meta.message, roomInfoResp.meta.code);
						}
						return response;
					}
					
					@Override
					public boolean parseCode(String response)
							throws BaseException {
						// The same fallback as in getServerInfo: the base check's verdict stands
						// unless it throws and the body's own code is "200".
						boolean isSuc = false;
						try {
							isSuc = super.parseCode(response);
						} catch (BaseException e) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String resultCode = jsonObject
										.optString("code");
								isSuc = String.valueOf(200).equals(
										resultCode);
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
							if (!isSuc)
								throw e;
						}
						return isSuc;
					}
				});
	}
	
	/**
	 * roomId is unboxed into an int field when the request object is built, so a null roomId
	 * throws NullPointerException before any request is sent.
	 */
	public static RoomInfoResp getRoomInfoByRoomId(final Integer roomId, final String customId, final String password)
			throws BaseException {
		// Joins an existing conference room and returns its details.
		String url = "/api/v3/conference/join";

		// The cast to RoomInfoResp matches this parser returning the parsed object.
		return (RoomInfoResp) (RestfulUtils.getInstance()).post(
				new BaseInfo() {
					@HttpParam(name = "customId")
					private String mCustomId = TextUtils.isEmpty(customId) ? ""
							: customId;
					@HttpParam(name = "roomId")
					private int mRoomId = roomId;
					@HttpParam(name = "password")
					private String mPassword = TextUtils.isEmpty(password) ? ""
							: password;
				}, url, new ApiResponse() {
					@Override
					public Object parse(String response) throws BaseException,
							JSONException {
						// Failures are handled as in genRoomInfoByPassword: 400030 for parse
						// errors, the room-info code for a null result, and meta's own code when
						// it is not 200.
						RoomInfoResp roomInfoResp = null;
						try{
							roomInfoResp =  JsonTools.fromJson(response,
									RoomInfoResp.class);
						} catch (Exception e) {
							throw new BaseException("json 解析出错", 400030);
						}
						if (null == roomInfoResp) {
							throw new BaseException(EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.desc,
									EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.code);
						}
						if (roomInfoResp.meta.code != 200) {
							throw new BaseException(roomInfoResp.meta.message, roomInfoResp.meta.code);
						}
						// Unlike genRoomInfoByPassword, this returns the parsed object, so callers
						// get meta and payload without parsing again.
						return roomInfoResp;
					}
					
					@Override
					public boolean parseCode(String response)
							throws BaseException {
						// The same code fallback as the other parsers.
						boolean isSuc = false;
						try {
							isSuc = super.parseCode(response);
						} catch (BaseException e) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String resultCode = jsonObject
										.optString("code");
								isSuc = String.valueOf(200).equals(
										resultCode);
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
							if (!isSuc)
								throw e;
						}
						return isSuc;
					}
				});
	}
	
	/**
	 * The project id goes into the path rather than the body. The response only has to parse as
	 * RoomInfoResp. meta.code is not inspected, so the raw text is returned even when meta reports
	 * a failure.
	 */
	public static String createProject(final String accessToken, final String projectId, final String projectName,
									final int expireDays)
			throws BaseException {
		// String concatenation turns a null projectId into the text "null" in the path.
		String url = "/api/open/cloud/v1/project/" + projectId;
		
		return (String) (RestfulUtils.getInstance()).post(
				new BaseInfo() {
					@HttpParam(name = "accessToken")
					private String mAccessToken = TextUtils.isEmpty(accessToken) ? "" : accessToken;
					@HttpParam(name = "projectName")
					private String mProjectName = projectName;
					@HttpParam(name = "expireDays")
					private int mExpireDays = expireDays;
				}, url, new ApiResponse() {
					@Override
					public String parse(String response) throws BaseException,
							JSONException {
						// RoomInfoResp is used here only as a shape check. Its fields are not read
						// and the raw text is returned.
						RoomInfoResp roomInfoResp = null;
						try{
							roomInfoResp =  JsonTools.fromJson(response,
									RoomInfoResp.class);
						} catch (Exception e) {
							throw new BaseException("json 解析出错", 400030);
						}
						// A null parse result reuses the room-info failure code and text, although
						// this call creates a project.
						if (null == roomInfoResp) {
							throw new BaseException(EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.desc,
									EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.code);
						}
						return response;
					}
					
					@Override
					public boolean parseCode(String response)
							throws BaseException {
						// The same code fallback as the other parsers.
						boolean isSuc = false;
						try {
							isSuc = super.parseCode(response);
						} catch (BaseException e) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String resultCode = jsonObject
										.optString("code");
								isSuc = String.valueOf(200).equals(
										resultCode);
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
							if (!isSuc)
								throw e;
						}
						return isSuc;
					}
				});
	}
	
	/**
	 * Response handling matches createProject: the raw text is returned after a parse check,
	 * without checking meta.code.
	 */
	public static String startConRecord(final String accessToken, final int roomId, final String recUsers,
							 final String projectId, final String field, final String customId)
			throws BaseException {
		
		// Starts real-time recording for the users in recUsers in the given room.
		String url = "/api/v3/open/cloud/video/start/real/rec";
		return (String) (RestfulUtils.getInstance()).post(
				new BaseInfo() {
					@HttpParam(name = "accessToken")
					private String mAccessToken = TextUtils.isEmpty(accessToken) ? ""
							: accessToken;
					@HttpParam(name = "roomId")
					private int mRoomId = roomId;
					@HttpParam(name = "recUsers")
					private String mRecUsers = TextUtils.isEmpty(recUsers) ? ""
							: recUsers;
					@HttpParam(name = "projectId")
					private String mProjectId = TextUtils.isEmpty(projectId) ? ""
							: projectId;
					// The field argument is sent under the key fileId.
					@HttpParam(name = "fileId")
					private String mField = TextUtils.isEmpty(field) ? ""
							: field;
					@HttpParam(name = "customId")
					private String mCustomId = TextUtils.isEmpty(customId) ? ""
							: customId;
				}, url, new ApiResponse() {
					@Override
					public String parse(String response) throws BaseException,
							JSONException {
						// Only parse success is checked: a reply whose meta reports failure is
						// still returned as text.
						RoomInfoResp roomInfoResp = null;
						try{
							roomInfoResp =  JsonTools.fromJson(response,
									RoomInfoResp.class);
						} catch (Exception e) {
							throw new BaseException("json 解析出错", 400030);
						}
						if (null == roomInfoResp) {
							throw new BaseException(EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.desc,
									EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.code);
						}
						return response;
					}
					
					@Override
					public boolean parseCode(String response)
							throws BaseException {
						// The same code fallback as the other parsers.
						boolean isSuc = false;
						try {
							isSuc = super.parseCode(response);
						} catch (BaseException e) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String resultCode = jsonObject
										.optString("code");
								isSuc = String.valueOf(200).equals(
										resultCode);
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
							if (!isSuc)
								throw e;
						}
						return isSuc;
					}
				});
	}
	
	/**
	 * Response handling matches createProject: the raw text is returned after a parse check,
	 * without checking meta.code.
	 */
	public static String stopConRecord(final String accessToken, final int roomId, final String customId)
			throws BaseException {
		// Ends all real-time recordings in the room. Parameters are the token, room id and
		// customId, with empty strings replacing null or empty text.
		String url = "/api/v3/open/cloud/video/end/all/real/rec";
		return (String) (RestfulUtils.getInstance()).post(
				new BaseInfo() {
					@HttpParam(name = "accessToken")
					private String mAccessToken = TextUtils.isEmpty(accessToken) ? ""
							: accessToken;
					@HttpParam(name = "roomId")
					private int mRoomId = roomId;
					@HttpParam(name = "customId")
					private String mCustomId = TextUtils.isEmpty(customId) ? ""
							: customId;
				}, url, new ApiResponse() {
					@Override
					public String parse(String response) throws BaseException,
							JSONException {
						// As with startConRecord, the raw text is returned once it parses as
						// RoomInfoResp.
						RoomInfoResp roomInfoResp = null;
						try{
							roomInfoResp =  JsonTools.fromJson(response,
									RoomInfoResp.class);
						} catch (Exception e) {
							throw new BaseException("json 解析出错", 400030);
						}
						if (null == roomInfoResp) {
							throw new BaseException(EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.desc,
									EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.code);
						}
						return response;
					}
					
					@Override
					public boolean parseCode(String response)
							throws BaseException {
						// The same code fallback as the other parsers.
						boolean isSuc = false;
						try {
							isSuc = super.parseCode(response);
						} catch (BaseException e) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String resultCode = jsonObject
										.optString("code");
								isSuc = String.valueOf(200).equals(
										resultCode);
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
							if (!isSuc)
								throw e;
						}
						return isSuc;
					}
				});
	}
	
	/**
	 * Uses GET with the three values concatenated into the query string as given, so a null value
	 * appears there as the text "null". The response is handled as in createProject.
	 */
	public static String searchConRecord(final String accessToken, final String projectId, final String fileId)
			throws BaseException {
		
		// The values are concatenated without URL encoding, so characters such as & or = in them
		// change how the query string splits.
		String url = "/api/open/cloud/v1/file/download?accessToken=" + accessToken
				+ "&projectId=" + projectId + "&fileId=" + fileId;
		// The same three values are also given as @HttpParam fields on the BaseInfo below, in
		// addition to the query string.
		return (String) (RestfulUtils.getInstance()).get(
				url,
		new BaseInfo() {
					@HttpParam(name = "accessToken")
					private String mAccessToken = TextUtils.isEmpty(accessToken) ? "" : accessToken;
					// projectId and fileId are not defaulted to "" the way accessToken is.
					@HttpParam(name = "projectId")
					private String mProjectId = projectId;
					@HttpParam(name = "fileId")
					private String mFileId = fileId;
				}, new ApiResponse() {
					@Override
					public String parse(String response) throws BaseException,
							JSONException {
						// The parse check matches createProject, with the same 400030 and
						// room-info error codes.
						RoomInfoResp roomInfoResp = null;
						try{
							roomInfoResp =  JsonTools.fromJson(response,
									RoomInfoResp.class);
						} catch (Exception e) {
							throw new BaseException("json 解析出错", 400030);
						}
						if (null == roomInfoResp) {
							throw new BaseException(EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.desc,
									EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.code);
						}
						return response;
					}
					
					@Override
					public boolean parseCode(String response)
							throws BaseException {
						// The same code fallback as the other parsers.
						boolean isSuc = false;
						try {
							isSuc = super.parseCode(response);
						} catch (BaseException e) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String resultCode = jsonObject
										.optString("code");
								isSuc = String.valueOf(200).equals(
										resultCode);
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
							if (!isSuc)
								throw e;
						}
						return isSuc;
					}
				}, true
		);
	}
	
}
