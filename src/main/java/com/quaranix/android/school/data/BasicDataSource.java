/*
 * Wraps a JSON-over-HTTP API as static calls. Each public method builds a path and, where needed,
 * a body, either concatenated by hand or built with JSONObject, and passes them to one of the
 * shared request helpers. It then returns the raw response text or parses it into ListItemModel
 * objects. The helpers add Accept, Content-Type and a Token Authorization header read from
 * Basic.model. Paths go under the /u/ prefix, or the /s/ prefix for the _01 helpers and the notice
 * photo upload. Most helpers reset Basic.msg, catch every exception, and clear the stored token
 * when a reply says Unauthorized is "true".
 */
package com.quaranix.android.school.data;

import android.util.Base64;
import android.util.Log;

import com.quaranix.android.lib.AndroidCommonHelper;
import com.quaranix.android.model.ListItemModel;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no fields of their own; the only shared state is Basic.msg,
 * which helpers overwrite, and Basic.model, whose authentication value is read on every
 * token-authenticated request.
 */
public class BasicDataSource {


	
/** 用户登录 */
	public static String UserLogin(String UserName,String UserPwd){
		// Login uses HTTP Basic credentials instead of a token: the name and password are joined
		// with a colon, Base64-encoded, and posted with an empty JSON object as body; the raw
		// reply text is returned.
		String result = "";
		
		try {
			
			String parames = UserName+ ":"+UserPwd;
			// 实例化HTTP对象;
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://api.schoolapp.example:8000/u/tokens");
			httppost.addHeader("Accept","application/json");
			// trim() removes the trailing newline that Base64.DEFAULT appends, which would
			// otherwise end up inside the header value.
			httppost.addHeader("Authorization", "Basic "+Base64.encodeToString(parames.getBytes(),Base64.DEFAULT).trim());
			httppost.addHeader("Content-Type", "application/json");
			httppost.setEntity(new StringEntity("{}"));
			HttpResponse response = httpClient.execute(httppost);
			result = EntityUtils.toString(response.getEntity(), "utf-8");
			Log.i("mlog", "result:" + result);
		} catch (IOException e) {
			// Only IOException is caught here; result stays "" and Basic.msg carries the network
			// error text. Unlike the other helpers, Basic.msg is not cleared before the request.
			Basic.msg = "网络连接异常,请稍后再试";
			Log.i("mlog", "异常；" + e.getMessage());
		}

		return result;
	}
	

	/** 服务端统一发送消息到教师 */
	
	public static String AdminAdminMessage(String schoolId,String teacherIds,String content) {
		// Turns the comma-separated ids into quoted JSON strings: "t1,t2" becomes "t1","t2", the
		// loop adding a comma after each id and substring cutting the last one.
		String stu="";
		
		// An empty teacherIds string leaves stu empty, which gives "teacherIds": [] in the body.
		if(!teacherIds.equals("")) {
			String[] strArray = teacherIds.split(",");   
			if(strArray.length>0){
				for (String string : strArray) {
					stu += "\"" + string +"\"" +",";
				}
				stu = stu.substring(0,stu.length()-1);
			}
		}
		
		// Only content goes through JSONObject.quote, which adds the surrounding quotes and
		// escapes quotes and control characters; the ids are inserted exactly as given.
		String paremes = "{\"content\": "+JSONObject.quote(content)+","
				+ "\"teacherIds\": [" + stu +"]}";
		
		
		
		// Sent through the server-side POST helper, so the request goes under the /s/ prefix with
		// schoolId as a query parameter.
		String json =  getWebServicePOST_01("notifications?school="+schoolId,paremes);
		return  json;
	}


	/** 发布消息 */

	public static String AddSendMessage(String kind, String schoolId,
			String classId, String student, String remark,String photos) {
		
		// stu and photo are built the same way as in AdminAdminMessage, and strArray is reused for
		// both splits.
		String stu="",photo="";
		String[] strArray;
		
		if(!student.equals("")) {
			strArray = student.split(",");   
			if(strArray.length>0){
				for (String string : strArray) {
					stu += "\"" + string +"\"" +",";
				}
				stu = stu.substring(0,stu.length()-1);
			}
		}

		if(!photos.equals("")) {
			 strArray= photos.split(",");
			if(strArray.length>0 ) {
				for (String string : strArray) {
					photo += "\"" + string +"\"" +",";
				}
				photo = photo.substring(0,photo.length()-1);
			}
		}

		Log.i("mlog", "stu.length():"+stu.length());

		// Example: kind "notice", remark "Hi", schoolId "1", classId "2", student "a,b" and no
		// photos give {"kind": "notice","content": "Hi","schoolId": "1","classId":
		// "2","studentIds": ["a","b"],"photos": []}.
		String paremes = "{" + "\"kind\": \"" + kind + "\"," + "\"content\": "
				+ JSONObject.quote(remark) + "," + "\"schoolId\": \"" + schoolId + "\","
				+ "\"classId\": \"" + classId +"\"";
		// Both arrays are always present in the body and are written as [] when their input string
		// was empty.
		if (stu.length()==0) {
			paremes += ",\"studentIds\": []";
			}else {
				paremes += ",\"studentIds\": ["+stu+"]";
		}
		
		if (photo.length()==0) {
			paremes += ",\"photos\": []";
			}else {
				paremes += ",\"photos\": ["+ photo+"]";
		}
		
		paremes+="}";

		
		
		Log.i("mlog", "paremes:"+paremes);

		
	    // Posted to the outbox endpoint through the user-side helper; the caller gets the raw
	    // reply, or "" after a caught exception.
	    String json = getWebServicePOST("notifications/outbox",paremes);
		return json;
	}


	/** 获取孩子的点评信息 */

	public static ArrayList<ListItemModel> getChildRemarkById(String id)
			throws JSONException {
		// Parsing pattern shared by the list getters: an empty reply returns an empty list.
		// Otherwise a missing State or data key throws JSONException to the caller, and only State
		// "YES" leads into the data array.
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		String json = getWebServiceGET("children/" + id + "/remarks");
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {

				// data is read as a string and parsed again, so it must hold a JSON array; each
				// item maps its content, its timestamp as passed through subStringDateTimeToT, and
				// its nested teacher's name onto one model.
				JSONArray dataArray = new JSONArray(jsonObject
						.getString("data"));
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject objec = dataArray.getJSONObject(i);
					ListItemModel model = new ListItemModel();
					model.setRemark(objec.getString("content"));
					model.setCreatedt(AndroidCommonHelper
							.subStringDateTimeToT(objec.getString("timestamp")));
					// teacher must be a JSON object here; a JSON null reads back as the text
					// "null", which does not parse as an object and throws.
					model.setTeachers(new JSONObject(objec.getString("teacher"))
							.getString("name"));

					list.add(model);
				}
			}
		}
		return list;
	}
	
	

	/** 获取孩子基本信息 */
	public static ArrayList<ListItemModel> getChild() throws JSONException {
		// Lists children with name and id, and with the name of each child's nested class object
		// stored as className.
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		String json = getWebServiceGET("children");
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {

				JSONArray dataArray = new JSONArray(
						jsonObject.getString("data"));
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject objec = dataArray.getJSONObject(i);
					ListItemModel model = new ListItemModel();
					model.setName(objec.getString("name"));
					model.setId(objec.getString("id"));
					model.setClassName(new JSONObject(objec.getString("class"))
							.getString("name"));
					list.add(model);
				}
			}
		}
		return list;
	}

	/** 获取联系单列表 */
	public static ArrayList<ListItemModel> getInbox(int pageIndex,int pageSize,String notice)
			throws JSONException {
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		// pageIndex and pageSize are passed straight into the query string; notice becomes the
		// kind filter.
		String json = getWebServiceGET("notifications/inbox?pageIndex="+pageIndex+"&pageSize="+pageSize+"&kind="+notice);
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {

				JSONArray dataArray = new JSONArray(
						jsonObject.getString("data"));
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject objec = dataArray.getJSONObject(i);
					// classes is parsed for every item, before the kind check, because non-remark
					// items take their label from its first entry.
					JSONArray classesArray = new JSONArray(objec
							.getString("classes"));
					ListItemModel model = new ListItemModel();
					model.setCreatedt(AndroidCommonHelper
							.subStringDateTimeToT(objec
									.getString("timestamp")));
					model.setRemark(objec.getString("content"));
					model.setId(objec.getString("id"));
					// The model's name field holds the item kind, and className is reused as the
					// display label chosen below.
					model.setName(objec.getString("kind"));
					model.setUnread(objec.getString("unread"));
					// Label choice: remark items join their children's names, so children Ann and
					// Bo give "Ann,Bo"; other kinds take the first class's name when classes is
					// not empty.
					if (objec.getString("kind").equals("remark")) {
						JSONArray studentsArray = new JSONArray(
								objec.getString("children"));
						String studentNames = "";
						for (int j = 0; j < studentsArray.length(); j++) {
							JSONObject jsonObject2 = studentsArray
									.getJSONObject(j);
							studentNames += jsonObject2.getString("name")
									+ ",";
						}
						model.setClassName(studentNames.substring(0,
								studentNames.length() - 1));
					} else if (classesArray instanceof JSONArray) {
						if (classesArray != null && classesArray.length() > 0) {
							model.setClassName((classesArray
									.getJSONObject(0).getString("name")));
						}
					}

					// When no label was set, for example a non-remark item with an empty classes
					// array, the school's name is used instead.
					if (model.getClassName() == null
							|| model.getClassName().equals("")) {
						JSONObject schoolObject = new JSONObject(objec
								.getString("school"));
						if (schoolObject instanceof JSONObject) {
							if (schoolObject != null) {
								model.setClassName((schoolObject
										.getString("name")));
							}
						}
					}

					// Photos default to "", otherwise they become one comma-joined string with the
					// final comma cut off, so ["u1","u2"] gives "u1,u2".
					String photoUrls = "";
					model.setPhotos("");
					JSONArray photosArray = new JSONArray(objec
							.getString("photos"));
					if (photosArray instanceof JSONArray) {
						if (photosArray != null && photosArray.length() > 0) {
							for (int j = 0; j < photosArray.length(); j++) {
								photoUrls += photosArray.getString(j)
										+ ",";
							}
							model.setPhotos((photoUrls.substring(0,
									photoUrls.length() - 1)));
						}
					}

					// A JSON null teacher reads back as the string "null", so that text is
					// compared first; only a real object sets the title to the teacher's name.
					String str = objec.getString("teacher");
					if (str != null && !str.equals("null")) {
						Log.i("mlog", "str:" + str);
						JSONObject schoolObject = new JSONObject(objec
								.getString("teacher"));
						model.setTitle("");
						if (schoolObject instanceof JSONObject) {
							if (schoolObject != null) {
								model.setTitle((schoolObject.getString("name")));
							}
						}
					}
					list.add(model);
				}
			}
		}
		return list;
	}

	/** 发件箱 */

	public static ArrayList<ListItemModel> getOutbox(int pageIndex,int pageSize) throws JSONException {
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		// Same mapping as getInbox, but with no kind filter and no unread flag; remark items take
		// names from students instead of children, and with no school fallback className stays
		// unset when classes is empty.
		String json = getWebServiceGET("notifications/outbox?pageIndex="+pageIndex+"&pageSize="+pageSize);
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {
				JSONArray dataArray = new JSONArray(
						jsonObject.getString("data"));
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject objec = dataArray.getJSONObject(i);
					JSONArray classesArray = new JSONArray(objec.getString("classes"));
					ListItemModel model = new ListItemModel();
					model.setCreatedt(AndroidCommonHelper.subStringDateTimeToT(objec.getString("timestamp")));
					model.setRemark(objec.getString("content"));
					model.setId(objec.getString("id"));
					model.setName(objec.getString("kind"));
					if (objec.getString("kind").equals("remark")) {
						JSONArray studentsArray = new JSONArray(objec.getString("students"));
						String studentNames = "";
						for (int j = 0; j < studentsArray.length(); j++) {
							JSONObject jsonObject2 = studentsArray.getJSONObject(j);
							studentNames += jsonObject2.getString("name") + ",";
						}
						model.setClassName (studentNames.substring(0,studentNames.length() - 1));
					} else if(classesArray.length()>0){
						model.setClassName (classesArray.getJSONObject(0).getString("name"));
					}
					
					String photoUrls = "";
					model.setPhotos("");
					JSONArray photosArray = new JSONArray(objec.getString("photos"));
					if(photosArray!=null && photosArray.length()>0){
							for (int j = 0; j < photosArray.length(); j++) {
								photoUrls += photosArray.getString(j) + ",";
							}
							model.setPhotos(photoUrls.substring( 0,photoUrls.length() - 1));
					}
					
					
                    list.add(model);
				}
			}
		}
		return list;
	}

	/** 获取班级列表 */
	public static ArrayList<ListItemModel> getClasses() throws JSONException {
		// Each class carries its nested school's id and name; students and teachers are stored as
		// the raw strings found in the reply.
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		String json = getWebServiceGET("classes");
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {

				JSONArray dataArray = new JSONArray(
						jsonObject.getString("data"));
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject objec = dataArray.getJSONObject(i);
					JSONObject schoolObject = new JSONObject(objec
							.getString("school"));
					ListItemModel model = new ListItemModel();
					model.setSchooolId(schoolObject.getString("id"));
					model.setSchoolname(schoolObject.getString("name"));
					model.setId(objec.getString("id"));
					model.setClassName(objec.getString("name"));
					model.setStudents(objec.getString("students"));
					model.setTeachers(objec.getString("teachers"));
					list.add(model);
				}
			}
		}
		return list;
	}

/** 获取学校信息 */
	public static ArrayList<ListItemModel> getSchoolInfo()
			throws JSONException {
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		// Reads the profile endpoint, whose data is an object holding a schools array, and keeps
		// only schools whose supervising value reads as the text "true".
		String json = getWebServiceGET("profile");
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {

				JSONObject _object = new JSONObject(jsonObject
						.getString("data"));

				JSONArray schoolsArray = new JSONArray(_object
						.getString("schools"));
				for (int i = 0; i < schoolsArray.length(); i++) {
					JSONObject  _schoolObject = schoolsArray.getJSONObject(i);
					Log.i("mlog",""+ _schoolObject.getString("supervising"));	
					// getString turns a JSON boolean into its text, so the check compares against
					// "true" rather than a boolean.
					if (_schoolObject.getString("supervising").equals("true")) { 
						ListItemModel model = new ListItemModel();
						model.setSchooolId(_schoolObject.getString("id"));
						model.setSchoolname(_schoolObject.getString("name"));
						list.add(model);
					}
				}
			}
		}
		return list;
	}

	/** 获取班级学生列表 */
	public static ArrayList<ListItemModel> getClassesStudents(
			String schoolId, String classid) throws JSONException {
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		// Both ids go into the path; each student yields only id and name.
		String json = getWebServiceGET("schools/" + schoolId + "/classes/"
				+ classid + "/students");
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {

				JSONArray dataArray = new JSONArray(
						jsonObject.getString("data"));
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject objec = dataArray.getJSONObject(i);
					ListItemModel model = new ListItemModel();
					model.setId(objec.getString("id"));
					model.setName(objec.getString("name"));
					list.add(model);
				}
			}
		}
		return list;
	}
	
	
	/** 获取老师列表 */
	public static ArrayList<ListItemModel> getTeacher(String schoolId) throws JSONException {
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		// Uses the server-side GET helper, so the request goes under the /s/ prefix with schoolId
		// as the school filter.
		String json = getWebServiceGET_01("teachers?school="+schoolId);
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {

				JSONArray dataArray = new JSONArray(jsonObject.getString("data"));
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject objec = dataArray.getJSONObject(i);
					ListItemModel model = new ListItemModel();
					model.setId(objec.getString("id"));
					model.setName(objec.getString("name"));
					list.add(model);
				}
			}
		}
		return list;
	}
	
	/** 统一GET请求方法（用于服务端） */
	public static String getWebServiceGET_01(String method) {
		// Same steps as getWebServiceGET but under the /s/ prefix. It clears Basic.msg, sends the
		// stored token, reads the body as UTF-8, and returns it, or "" if the request throws.
		String result = "";
		// 实例化HTTP对象;
		try {
			Basic.msg = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.addHeader("Accept","application/json");
			request.addHeader("Authorization", "Token "+ Basic.model.getAuthentication());
			request.addHeader("Content-Type", "application/json");
			request.setURI(new URI("http://api.schoolapp.example:8000/s/" + method));
			Log.i("mlog", "URl " + method);
			HttpResponse response = httpClient.execute(request);
			result = EntityUtils.toString(response.getEntity(), "utf-8");
			// A non-empty body must parse as a JSON object; if it does not, the catch below sets
			// the network message, but result keeps the body already read.
			if(!result.equals("")){
				 JSONObject   jsonObject = new  JSONObject(result);
				 // isNull is true when the key is absent or JSON null, so only a present
				 // Unauthorized value is checked, and "true" clears the token through
				 // Basic.model.setToken("").
				 if (jsonObject!=null && jsonObject.isNull("Unauthorized")!= true && jsonObject.getString("Unauthorized")!=null){
					if (jsonObject.getString("Unauthorized").equals("true")){
						Basic.model.setToken("");
					}
				 }
			}
			Log.i("mlog", "result:" + result);
		} catch (Exception e) {
			Basic.msg = "网络连接异常,请稍后再试";
			Log.i("mlog", "异常；" + e.getMessage());
		}
		return result;
	}
	
	

	/** 获取新闻列表 */
	public static ArrayList<ListItemModel> getNews(String id,int pageIndex,int pageSize) throws JSONException {
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		// When State is not "YES", the envelope's Msg is copied into Basic.msg for the caller to
		// show, and the returned list stays empty.
		String json = getWebServiceGET("news?school="+id+"&pageIndex="+pageIndex+"&pageSize="+pageSize);
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {
				JSONArray newsArray = new JSONArray(jsonObject.getString("data"));
				for (int i = 0; i < newsArray.length(); i++) {
					JSONObject objec = newsArray.getJSONObject(i);
					// The model's id and name come from the item's nested school, not from the
					// news item; title, image, url, digest and the published time come from the
					// item itself.
					JSONObject schoolObject = new JSONObject(objec.getString("school"));
					ListItemModel model = new ListItemModel();
					model.setId(schoolObject.getString("id"));
					model.setName(schoolObject.getString("name"));
					model.setTitle(objec.getString("title"));
					model.setImgUrl(objec.getString("image"));
					model.setUrl(objec.getString("url"));
					model.setCreatedt((AndroidCommonHelper.subStringDateTimeToT(objec.getString("published"))));
					model.setRemark(objec.getString("digest"));
					list.add(model);
				}
			}else{
				Basic.msg = jsonObject.getString("Msg");
			}
		}
		return list;
	}

	/** 获取关系认证列表 */
	public static ArrayList<ListItemModel> identifications()
			throws JSONException {
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		// Each record becomes one model with its id, a person name, a relation label and the
		// school name.
		String json = getWebServiceGET("identifications");
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {

				JSONArray dataArray = new JSONArray(
						jsonObject.getString("data"));
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject objec = dataArray.getJSONObject(i);
					JSONObject schoolObject = new JSONObject(objec
							.getString("school"));
					ListItemModel model = new ListItemModel();
					model.setId(objec.getString("id"));

					// A record names a student or a teacher; the student is used when both are
					// present, and a JSON null is recognized by its text "null".
					if (!objec.getString("student").equals("null")) {
						JSONObject studentObject = new JSONObject(objec.getString("student"));
						model.setName(studentObject.getString("name"));
					} else if (!objec.getString("teacher").equals("null")) {
						JSONObject studentObject = new JSONObject(objec.getString("teacher"));
						model.setName(studentObject.getString("name"));
					}

					// When relation is JSON null, the remark falls back to a fixed label instead
					// of the text "null".
					if (!objec.getString("relation").equals("null")) {
						model.setRemark(objec.getString("relation"));
					} else {
						model.setRemark("老师");
					}
					model.setSchoolname(schoolObject.getString("name"));
					list.add(model);
				}
			} else  {
				Basic.msg = jsonObject.getString("Msg");
			}

		}
		return list;
	}
	
	/** 修改密码 */
	public static String ModfiyPwd(String oldPwd,String newPwd)throws JSONException {

		// JSONObject builds and escapes this body, unlike the hand-concatenated bodies above; the
		// two-argument form posts old and new password to password/change.
		JSONObject paremes = new JSONObject();
		paremes.put("oldPassword", oldPwd);
		paremes.put("newPassword", newPwd); 
		String json = getWebServicePOST("password/change", paremes.toString());
		return  json;
	}

	
	/** 通过短信验证码重设密码 */
	public static String ModfiyPwd(String mobile,String verifyCode,String password)throws JSONException {

		// The three-argument overload sends mobile, code and new password to the authentication
		// endpoint instead.
		JSONObject paremes = new JSONObject();
		paremes.put("mobile", mobile);
		paremes.put("verifyCode", verifyCode); 
		paremes.put("password", password); 
		String json = getWebServicePOST("authentication", paremes.toString());
		return  json;
	}
	

	/** 发送短信验证码*/
	public static String SengMsgCode(String mobile)throws JSONException {
		// Posts only the mobile number to the same authentication endpoint as the three-argument
		// ModfiyPwd. It builds its own request instead of using getWebServicePOST, so it never
		// checks Unauthorized and leaves Basic.msg empty on failure.
		JSONObject paremes = new JSONObject();
		paremes.put("mobile", mobile);
		
		String result = "";
		try {
			Basic.msg = "";
			
			Log.i("mlog", "paremes:" + paremes);
			//设置HTTP参数
			HttpParams parms = new BasicHttpParams(); 
			parms.setParameter("charset", "UTF-8");
			//设置连接超时和 Socket 超时
			HttpConnectionParams.setConnectionTimeout(parms, 8000);  
			HttpConnectionParams.setSoTimeout(parms, 8000);
			
			// 实例化HTTP对象;
			HttpClient httpClient = new DefaultHttpClient(parms);
			HttpPost httppost = new HttpPost("http://api.schoolapp.example:8000/u/authentication");
			httppost.addHeader("Accept","application/json");
			httppost.addHeader("Authorization", "Token "+ Basic.model.getAuthentication());
			httppost.addHeader("Content-Type", "application/json");
			httppost.addHeader("charset","UTF-8");
			if(!paremes.equals("")) {
				httppost.setEntity(new StringEntity(paremes.toString(),"UTF-8"));
			}
			HttpResponse response = httpClient.execute(httppost);
			result = EntityUtils.toString(response.getEntity(), "utf-8");
			Log.i("mlog", "result:" + result);
		} catch (Exception e) {
			Log.i("mlog", "异常；" + e.getMessage());
		}
		
		return  result;
	}
	
	/** 修改用户信息 */
	public static String ModfiyUserInfo(String name,String gender,String mobile)throws Exception {
		// name, mobile and gender are sent as a PUT to info, and the raw reply is returned.
		JSONObject paremes = new JSONObject();
		paremes.put("name", name);
		paremes.put("mobile", mobile); 
		paremes.put("gender", gender); 
		String json = getWebServicePUT("info", paremes.toString());
		return  json;
	}

	/** 确认关系认证 */
	public static String setIdentifications(String identification,String value)throws Exception {
		// value is the only body field; the identification id goes into the path before /status.
		JSONObject paremes = new JSONObject();
		paremes.put("value", value);
		String json = getWebServicePUT("identifications/"+identification+"/status", paremes.toString());
		return  json;
	}

	/** 登记客户端ID */
	public static String AddClientID(String id)throws Exception {
		
		// An empty body string makes the PUT helper skip setEntity, so the request carries no
		// body.
		String json = getWebServicePUT("clients/"+id, "");
		return  json;
	}

	/** 消息已读 */
	public static String Read(String id) {
		
		// An empty JSON object is sent as the body to mark one inbox item by its id.
		String json = getWebServicePUT("notifications/inbox/"+id+"/read", "{}");
		return  json;
	}


	/** 订阅统一添加 */
	public static String AddSubscriptions(String id,String name) {
		// Example: id "7" and name "A" give {"school": {"id": "7","name": "A"}}; only the name is
		// escaped by JSONObject.quote.
		String paremes = "{\"school\": {" + "\"id\": \""+id+"\","
				+ "\"name\": "+JSONObject.quote(name) + "}}";
		
		String json = getWebServicePOST("subscriptions",paremes);
		return  json;
	}
	
	/** 取消订阅 */
	public static String CancelSubscriptions(String id) {
		// The path takes a subscription's id; getMySchool stores that value as subscriptionId.
		String json = getWebServiceDELETE("subscriptions/"+id);
		return  json;
	}

	/** 根据ID获取学校信息 */
	public static ListItemModel getSchoolById(String id)
			throws JSONException {
		// Returns a single model rather than a list. After an empty reply no field is set, and
		// when State is not "YES" Basic.msg receives the server's Msg.
		ListItemModel model = new ListItemModel();
		String json = getWebServiceGET("schools/" + id);
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {
				JSONObject schoolObject = new JSONObject(jsonObject.getString("data"));
				model.setTitle((schoolObject.getString("name")));
				// The id comes from sid rather than id, and the subscription count is kept as a
				// string.
				model.setId(schoolObject.getString("sid"));
				model.setImgUrl(schoolObject.getString("avatar"));
				
				model.setCount(schoolObject.getString("subscription"));
				model.setRemark((schoolObject.getString("introduction")));
			} else{
				Basic.msg = jsonObject.getString("Msg");
			}
		}
		return model;
	}

	/** 根据ID获取孩子信息 */
	public static String getChildById(String id) throws JSONException {
		// Returns the raw reply text unparsed, "" after a caught exception.
		String json = getWebServiceGET("children/" + id);
		return json;
	}
	

	/** 获取我的订阅学校 */
	public static ArrayList<ListItemModel> getMySchool()
			throws JSONException {
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		// Each subscription's nested school supplies id, name and avatar. The title is
		// AndroidCommonHelper.getSpells applied to the name, and the subscription's own id and
		// timestamp go to subscriptionId and createdt.
		String json = getWebServiceGET("subscriptions");
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {

				JSONArray dataArray = new JSONArray(
						jsonObject.getString("data"));
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject objec = dataArray.getJSONObject(i);
					JSONObject schoolObject = new JSONObject(objec
							.getString("school"));
					ListItemModel model = new ListItemModel();
					model.setId(schoolObject.getString("id"));
					model.setName(schoolObject.getString("name"));
					model.setImgUrl(schoolObject.getString("avatar"));
					model.setTitle(AndroidCommonHelper
							.getSpells(schoolObject.getString("name")));
					model.setSubscriptionId(objec.getString("id"));
					model.setCreatedt(AndroidCommonHelper.subStringDateTimeToFormart(objec.getString("timestamp")));
					// news may be JSON null, read back as "null"; only a real object sets the news
					// title.
					String str = objec.getString("news");
					if(str != null && !str.equals("null")){
						JSONObject newsObject = new JSONObject(objec.getString("news"));
						model.setNewsTitle(newsObject.getString("title"));
					}
					
					list.add(model);
				}
			}
		}
		return list;
	}

	/** 获取学校列表 */
	public static ArrayList<ListItemModel> getSchool()
			throws JSONException {
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		// Same school fields as in getMySchool, without any subscription data.
		String json = getWebServiceGET("schools");
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {
				JSONArray dataArray = new JSONArray(
						jsonObject.getString("data"));
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject objec = dataArray.getJSONObject(i);
					ListItemModel model = new ListItemModel();
					model.setId(objec.getString("id"));
					model.setName(objec.getString("name"));
					model.setImgUrl(objec.getString("avatar"));
					model.setTitle(AndroidCommonHelper.getSpells(objec.getString("name")));
					list.add(model);
				}
			}
		}
		return list;
	}

	/** 获取班级成员列表 */
	public static ArrayList<ListItemModel> getClassMembers(String schoolId,String classId) throws JSONException {
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		// The teacher, guardian and master values are stored as raw strings in the teachers,
		// students and remark fields.
		String json = getWebServiceGET("schools/" + schoolId + "/classes/"+ classId + "/members");
		if (!json.equals("")) {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("State");
			if (state.equals("YES")) {

				JSONArray dataArray = new JSONArray(jsonObject.getString("data"));
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject objec = dataArray.getJSONObject(i);
					ListItemModel model = new ListItemModel();
					model.setId(objec.getString("id"));
					model.setName(objec.getString("name"));
					model.setImgUrl(objec.getString("avatar"));
					model.setUserId(objec.getString("uid"));
					model.setTeachers(objec.getString("teacher"));
					model.setStudents(objec.getString("guardian"));
					model.setRemark(objec.getString("master"));

					list.add(model);
				}

			}
		}
		return list;
	}

	/** 获取用户信息 */
	public static String getUserInfo() {
		// Same profile endpoint as getSchoolInfo, returned unparsed.
		String json = getWebServiceGET("profile");
		return json;
	}

	/** 根据ID获取用户信息 */
	public static String getUserInfo(String id) {
		// The overload with an id reads profiles/ followed by that id.
		String json = getWebServiceGET("profiles/"+id);
		return json;
	}
		

/** 统一POST请求方法（用于服务端） */
   public static String getWebServicePOST_01(String method, String paremes) {
		// Server-side POST under /s/ with the same timeouts and Unauthorized handling as
		// getWebServicePOST; it logs the body rather than the path, and on failure returns "" with
		// Basic.msg left empty.
		String result = "";
		try {
			Basic.msg = "";

			Log.i("mlog", "paremes:" + paremes);
			
			//设置HTTP参数
			HttpParams parms = new BasicHttpParams(); 
			parms.setParameter("charset", "UTF-8");
			//设置连接超时和 Socket 超时
			HttpConnectionParams.setConnectionTimeout(parms, 8000);  
			HttpConnectionParams.setSoTimeout(parms, 8000);
			
			// 实例化HTTP对象;
			HttpClient httpClient = new DefaultHttpClient(parms);
			HttpPost httppost = new HttpPost("http://api.schoolapp.example:8000/s/" + method);
			httppost.addHeader("Accept","application/json");
			httppost.addHeader("Authorization", "Token "+ Basic.model.getAuthentication());
			httppost.addHeader("Content-Type", "application/json");
			httppost.addHeader("charset","UTF-8");
			// An empty body string means no entity is attached to the request.
			if(!paremes.equals("")) {
				httppost.setEntity(new StringEntity(paremes,"UTF-8"));
			}
			HttpResponse response = httpClient.execute(httppost);
			result = EntityUtils.toString(response.getEntity(), "utf-8");
			if(!result.equals("")){
				 JSONObject  jsonObject = new  JSONObject(result);
				 if (jsonObject!=null && jsonObject.isNull("Unauthorized")!= true && jsonObject.getString("Unauthorized")!=null){
					if (jsonObject.getString("Unauthorized").equals("true")){
						Basic.model.setToken("");
					}
				 }
			}
			Log.i("mlog", "result:" + result);
		} catch (Exception e) {
			Log.i("mlog", "异常；" + e.getMessage());
		}
		return result;
	}

/** 统一POST请求方法（用于用户情况） */
   public static String getWebServicePOST(String method, String paremes) {
		// Used by the posting methods above for /u/ paths. After a caught exception the result is
		// "" and Basic.msg stays empty, unlike the GET helpers.
		String result = "";
		try {
			Basic.msg = "";

			Log.i("mlog", "method:" + method);
			
			//设置HTTP参数
			HttpParams parms = new BasicHttpParams(); 
			parms.setParameter("charset", "UTF-8");
			//设置连接超时和 Socket 超时
			HttpConnectionParams.setConnectionTimeout(parms, 8000);  
			HttpConnectionParams.setSoTimeout(parms, 8000);
			
			// 实例化HTTP对象;
			HttpClient httpClient = new DefaultHttpClient(parms);
			HttpPost httppost = new HttpPost("http://api.schoolapp.example:8000/u/" + method);
			httppost.addHeader("Accept","application/json");
			httppost.addHeader("Authorization", "Token "+ Basic.model.getAuthentication());
			httppost.addHeader("Content-Type", "application/json");
			httppost.addHeader("charset","UTF-8");
			if(!paremes.equals("")) {
				httppost.setEntity(new StringEntity(paremes,"UTF-8"));
			}
			HttpResponse response = httpClient.execute(httppost);
			result = EntityUtils.toString(response.getEntity(), "utf-8");
			if(!result.equals("")){
				 JSONObject  jsonObject = new  JSONObject(result);
				 if (jsonObject!=null && jsonObject.isNull("Unauthorized")!= true && jsonObject.getString("Unauthorized")!=null){
					if (jsonObject.getString("Unauthorized").equals("true")){
						Basic.model.setToken("");
					}
				 }
			}
			Log.i("mlog", "result:" + result);
		} catch (Exception e) {
			Log.i("mlog", "异常；" + e.getMessage());
		}
		return result;
	}
	
	/** 统一GET请求方法 */
	public static String getWebServiceGET(String method) {
		// Used by most getters; no timeouts are set, so the client's defaults apply. On any
		// exception Basic.msg gets the network error text, and the result is "" unless the body
		// was already read.
		String result = "";
		// 实例化HTTP对象;
		try {
			Basic.msg = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.addHeader("Accept","application/json");
			request.addHeader("Authorization", "Token "+ Basic.model.getAuthentication());
			request.addHeader("Content-Type", "application/json");
			request.setURI(new URI("http://api.schoolapp.example:8000/u/" + method));
			Log.i("mlog", "URl " + method);
			HttpResponse response = httpClient.execute(request);
			result = EntityUtils.toString(response.getEntity(), "utf-8");
			if(!result.equals("")){
				 JSONObject   jsonObject = new  JSONObject(result);
				 if (jsonObject!=null && jsonObject.isNull("Unauthorized")!= true && jsonObject.getString("Unauthorized")!=null){
					if (jsonObject.getString("Unauthorized").equals("true")){
						Basic.model.setToken("");
					}
				 }
			}
			Log.i("mlog", "result:" + result);
		} catch (Exception e) {
			Basic.msg = "网络连接异常,请稍后再试";
			Log.i("mlog", "异常；" + e.getMessage());
		}
		return result;
	}

	/** 统一DELETE请求方法 */
	public static String getWebServiceDELETE(String method) {
		// Same flow as the GET helper but with DELETE under /u/; no body is sent, and Basic.msg is
		// not set on failure.
		String result = "";
		// 实例化HTTP对象;
		try {
			Basic.msg = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpDelete httpdelete = new HttpDelete("http://api.schoolapp.example:8000/u/" + method);
			httpdelete.addHeader("Accept", "application/json");
			Log.i("mlog", "method： " + method);
			httpdelete.addHeader("Authorization", "Token "+ Basic.model.getAuthentication());
			httpdelete.addHeader("Content-Type", "application/json");
			HttpResponse response = httpClient.execute(httpdelete);
			result = EntityUtils.toString(response.getEntity(), "utf-8");
			if(!result.equals("")){
				 JSONObject   jsonObject = new  JSONObject(result);
				 if (jsonObject!=null && jsonObject.isNull("Unauthorized")!= true && jsonObject.getString("Unauthorized")!=null){
					if (jsonObject.getString("Unauthorized").equals("true")){
						Basic.model.setToken("");
					}
				 }
			}
			Log.i("mlog", "result:" + result);
		} catch (Exception e) {
			Log.i("mlog", "异常；" + e.getMessage());
		}
		return result;
	}
	
	/** 统一PUT请求方法 */
	public static String getWebServicePUT(String method,String paremes) {
		// PUT under /u/; the body is attached only when it is non-empty, and the Unauthorized
		// check matches the other helpers.
		String result = "";
		// 实例化HTTP对象;
		try {
			Basic.msg = "";

			Log.i("mlog", "paremes:" + paremes);
			

			HttpClient httpClient = new DefaultHttpClient();
			HttpPut httput = new HttpPut("http://api.schoolapp.example:8000/u/" + method);
			httput.addHeader("Accept","application/json");
			Log.i("mlog", "method： " + method);
			httput.addHeader("Authorization", "Token "+ Basic.model.getAuthentication());
			httput.addHeader("Content-Type", "application/json");
			
			if(!paremes.equals("")) {
				httput.setEntity(new StringEntity(paremes,"UTF-8"));
			}
			
			HttpResponse response = httpClient.execute(httput);
			result = EntityUtils.toString(response.getEntity(), "utf-8");
			if(!result.equals("")){
				 JSONObject   jsonObject = new  JSONObject(result);
				 if (jsonObject!=null && jsonObject.isNull("Unauthorized")!= true && jsonObject.getString("Unauthorized")!=null){
					if (jsonObject.getString("Unauthorized").equals("true")){
						Basic.model.setToken("");
					}
				 }
			}
			Log.i("mlog", "result:" + result);
		} catch (Exception e) {
			Log.i("mlog", "异常；" + e.getMessage());
		}
		return result;
	}

	/** 用户头像修改 */
	public static String getWebServicePUT_File(FileInputStream path) {
		// Uses the commons-httpclient API instead of the other client. The stream is sent as the
		// raw body to the avatar endpoint, any status other than 200 makes the result null, and a
		// caught exception leaves it as "".
		String result = "";
		try {
			Basic.msg = "";
			Log.i("mlog", "path: " + path);
				org.apache.commons.httpclient.HttpClient httpClient =  new  org.apache.commons.httpclient.HttpClient();
				PutMethod putMethod= new  PutMethod("http://api.schoolapp.example:8000/u/avatar");
				putMethod.addRequestHeader("Authorization", "Token " + Basic.model.getAuthentication());
				putMethod.addRequestHeader("Content-Type", "multipart/form-data");

				// The request body is read from the given stream, which is not closed here, so the
				// caller keeps ownership of it.
				putMethod.setRequestBody(path);
				if  (httpClient.executeMethod(putMethod) != 200) {
					Log.i("mlog", "Method failed: " + putMethod.getStatusLine());
					result = null;
				} else {
					  byte[] responseBody = putMethod.getResponseBody();
					  result = new String(responseBody, "UTF-8");
					  Log.i("mlog", "result:" + result);
				}
				// releaseConnection runs only after executeMethod returns; if that call or the
				// body read throws, the catch is reached first.
				putMethod.releaseConnection();
		}  catch (Exception e) {
			Log.i("mlog", "异常；" + e.getMessage());
		}
		return result;
	}

/** 上传通知图片 */
   public static String getWebServiceNoticeFile(FileInputStream path) {
		// Same upload steps as the avatar method, but it POSTs to the server-side photos endpoint;
		// it returns null on a non-200 status and "" after a caught exception.
		String result = "";
		try {
			Basic.msg = "";
			org.apache.commons.httpclient.HttpClient httpClient =  new  org.apache.commons.httpclient.HttpClient();
			PostMethod postMethod = new PostMethod("http://api.schoolapp.example:8000/s/photos");
			postMethod.addRequestHeader("Authorization", "Token " + Basic.model.getAuthentication());
			postMethod.addRequestHeader("Content-Type", "multipart/form-data");

			postMethod.setRequestBody(path); 

			if  (httpClient.executeMethod(postMethod) != 200) {
				Log.i("mlog", "Method failed: " +   postMethod.getStatusLine());
				result = null;
			} else {
				  byte[] responseBody = postMethod.getResponseBody();
				  result = new String(responseBody, "UTF-8");
				  Log.i("mlog", "result:" + result);
			}
	
		} catch (Exception e) {
			Log.i("mlog", "异常；" + e.getMessage());
		}
		return result;
	}
	
	

}
