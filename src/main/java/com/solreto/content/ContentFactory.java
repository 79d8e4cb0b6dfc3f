/*
 * Converts the server's JSON responses into content objects: publications with their magazines and
 * sections, users, error lists, purchase answers, posts, teasers and search hits. It also writes
 * publications back to JSON under the same keys that getPublications reads. Each public method
 * takes the raw response text and parses it with a private helper, which throws JSONException when
 * a required key is missing. The public method catches that, prints the trace and returns null or
 * false, or returns a partly filled result if one was assigned before the failure. Magazine dates
 * use the shared pattern in both directions.
 */
package com.solreto.content;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentFactory {

	private static String PATTERN = "yyyy-MM-dd";
	
	/**
	 * One formatter shared by every getMagazine call to read published_at.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat(PATTERN);
	
	public static List<Publication> getPublications(String content) {
		List<Publication> result = null;
		try {
			JSONObject json = new JSONObject(content);

			JSONArray array = json.getJSONArray("publications");
			// The list is assigned before the loop, so if entry 3 of 5 lacks a required key, the
			// caller gets the first two entries and not null. Only a missing publications array or
			// unreadable text gives null.
			result = new ArrayList<Publication>();
			for (int i = 0; i < array.length(); i++) {
				result.add(getPublication(array.getJSONObject(i)));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static Publication getPublication(String content) {
		// null when the text is not a JSON object or lacks one of the required publication keys.
		Publication pub = null;
		try {
			JSONObject json = new JSONObject(content);
			pub = getPublication(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pub;
	}
	
	public static Magazine getMagazine(String content) {
		Magazine mgz = null;
		try {
			JSONObject json = new JSONObject(content);
			mgz = getMagazine(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mgz;
	}
	
	public static List<Magazine> getMagazines(String content){
		List<Magazine> result = null;
		try {
			JSONObject json = new JSONObject(content);
			// Unlike getPublications, the list is assigned only after every magazine parses, so
			// one bad entry makes the whole result null.
			result = getMagazines(json.getJSONArray("magazines"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * id, name, is_free, thumb_url and version are required and throw when absent. type,
	 * magazines, update_magazine and last_published_at are read only when present, so otherwise
	 * the Publication keeps its defaults.
	 */
	private static Publication getPublication(JSONObject json) throws JSONException {
		Publication pub = null;
		if (json != null) {
			pub = new Publication();
			pub.setId(json.getInt("id"));
			pub.setName(json.getString("name"));
			pub.setFree(json.getBoolean("is_free"));
			pub.setThumb(json.getString("thumb_url"));
			pub.setVersion(json.getInt("version"));
			if (json.has("type")) {
				pub.setType(json.getString("type"));
			}
			if(json.has("magazines")){
				pub.setMagazines(getMagazines(json.getJSONArray("magazines")));
			}
			if(json.has("update_magazine")){
				pub.setUpdateMgz(json.getBoolean("update_magazine"));
			}
			if(json.has("last_published_at")){
				pub.setLast_published_at(json.getString("last_published_at"));
			}
		}
		return pub;
	}

	/**
	 * id, name, is_free, thumb_url and image_url are required. Every other key is optional and
	 * leaves the Magazine default when absent.
	 */
	private static Magazine getMagazine(JSONObject json) throws JSONException {
		Magazine mgz = null;
		if (json != null) {
			mgz = new Magazine();
			mgz.setId(json.getInt("id"));
			mgz.setName(json.getString("name"));
			mgz.setFree(json.getBoolean("is_free"));
			mgz.setThumb(json.getString("thumb_url"));
			mgz.setImage(json.getString("image_url"));
			
			if (json.has("publication_id")) {
				mgz.setPubId(json.getInt("publication_id"));
			}
			if (json.has("version")) {
				mgz.setVersion(json.getInt("version"));
			}
			if (json.has("content_version")) {
				mgz.setContentVersion(json.getInt("content_version"));
			}
			if (json.has("new_version")) {
				mgz.setNewVersion(json.getInt("new_version"));
			}
			if (json.has("confirm")) {
				mgz.setConfirm(json.getInt("confirm"));
			}
			
			// Caught here, including a missing published_at, so a bad or absent date leaves the
			// date unset without losing the magazine.
			try {
				mgz.setDate(format.parse(json.getString("published_at")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (json.has("description")) {
				mgz.setDescription(json.getString("description"));
			}
			
			if (json.has("sections")) {
				mgz.setSections(getSections(json.getJSONArray("sections")));
			}
			
			if (json.has("has_detail")) {
				mgz.setHasDetail(json.getBoolean("has_detail"));
			}
			if (json.has("remove")) {
				mgz.setRemove(json.getBoolean("remove"));
			}
			
		}
		return mgz;
	}
	
	/**
	 * A bad entry throws out of the loop, so callers get all the magazines or an exception.
	 */
	private static List<Magazine> getMagazines(JSONArray array) throws JSONException{
		List<Magazine> result = new ArrayList<Magazine>();
		for(int i = 0; i < array.length(); i++){
			JSONObject json = array.getJSONObject(i);
			result.add(getMagazine(json));
		}
		return result;
	}
	
	/**
	 * Each section needs name, from_page and to_page, and one missing key fails the whole
	 * magazine.
	 */
	private static List<Section> getSections(JSONArray array) throws JSONException{
		List<Section> result = new ArrayList<Section>();
		for (int i=0;i<array.length();i++) {
			JSONObject json = array.getJSONObject(i);
			Section sec = new Section();
			sec.setName(json.getString("name"));
			sec.setFromPage(json.getInt("from_page"));
			sec.setToPage(json.getInt("to_page"));
			result.add(sec);
		}
		return result;
	}
	
	/**
	 * Writes each field that getPublication and getMagazine read, so the output can be fed back to
	 * getPublications. pubs must not be null, because a NullPointerException is not caught here.
	 */
	public static String serializePublications(List<Publication> pubs) {
		JSONObject result = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for(Publication pub : pubs) {
				JSONObject json = new JSONObject();
				
				json.put("id", pub.getId());
				json.put("name", pub.getName());
				json.put("is_free", pub.isFree());
				json.put("thumb_url", pub.getThumb());
				json.put("version", pub.getVersion());
				json.put("type", pub.getType());
				json.put("update_magazine", pub.isUpdateMgz());
				json.put("last_published_at", pub.getLast_published_atAsString());
				// Magazines are written only for a non-null list, and getPublication reads them
				// only when the key exists, so a null list round-trips as absent.
				if(pub.getMagazines()!=null){
					JSONArray mgzArray = new JSONArray();
					for(Magazine mgz : pub.getMagazines()) {
						JSONObject jmgz = new JSONObject();
						
						jmgz.put("id", mgz.getId());
						jmgz.put("publication_id", mgz.getPubId());
						jmgz.put("name", mgz.getName());
						jmgz.put("is_free", mgz.isFree());
						jmgz.put("thumb_url", mgz.getThumb());
						jmgz.put("image_url", mgz.getImage());
						jmgz.put("version", mgz.getVersion());
						jmgz.put("content_version", mgz.getContentVersion());
						jmgz.put("new_version", mgz.getNewVersion());
						jmgz.put("confirm", mgz.getConfirm());
						// Uses PATTERN so that getMagazine can read the date back. A magazine parsed
						// without a date is written without one.
						if (mgz.getDate() != null) {
							jmgz.put("published_at", DateFormat.format(PATTERN, mgz.getDate()));
						}

						if (mgz.getDescription() != null) {
							jmgz.put("description", mgz.getDescription());
						}
						if (mgz.getSections() != null) {
							JSONArray secArray = new JSONArray();
							for(Section sec : mgz.getSections()) {
								JSONObject jsec = new JSONObject();
								jsec.put("name", sec.getName());
								jsec.put("from_page", sec.getFromPage());
								jsec.put("to_page", sec.getToPage());
								secArray.put(jsec);
							}
							jmgz.put("sections", secArray);
						}
						
						jmgz.put("has_detail", mgz.hasDetail());
						jmgz.put("remove", mgz.isRemove());
						mgzArray.put(jmgz);
					}
					json.put("magazines", mgzArray);
				}
				array.put(json);
			}
			result.put("publications", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If a put failed, the object may lack publications, and getPublications then returns null
		// for this text.
		return result.toString();
	}

	/*
	 * User
	 */
	public static User getUser(String content) {
		// null when the user key is absent or holds JSON null; otherwise login and email are both
		// required.
		User user = null;
		try {
			JSONObject json = new JSONObject(content);
			if (json.has("user") && json.get("user") != JSONObject.NULL) {
				json = json.getJSONObject("user");
				user = new User();
				user.setLogin(json.getString("login"));
				user.setEmail(json.getString("email"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

	public static List<String> getErrors(String content) {
		// null, not an empty list, when errors is absent or JSON null; an empty array gives an
		// empty list.
		List<String> msgs = null;
		try {
			JSONObject json = new JSONObject(content);
			if (json.has("errors") && json.get("errors") != JSONObject.NULL) {
				JSONArray array = json.getJSONArray("errors");
				msgs = new ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					msgs.add(array.getString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msgs;
	}

	public static boolean getPurchase(String content) {
		// False both when success is false and when the key is missing or the text is not JSON, so
		// callers cannot tell these cases apart.
		boolean result = false;
		try {
			JSONObject json = new JSONObject(content);
			result = json.getBoolean("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static PurchaseInfo getPurchaseInfo(String content) {
		// null when allowed is missing. Once info exists, a later failure still returns it: a
		// magazine without price leaves allowed, and maybe editorUrl, set with the price at 0.
		PurchaseInfo info = null;
		try {
			JSONObject json = new JSONObject(content);
			if (json.has("allowed")) {
				info = new PurchaseInfo();
				info.setAllowed(json.getBoolean("allowed"));
				if(json.has("magazine")){
					// json now points to the nested magazine object, so the keys below are read
					// from it.
					json = json.getJSONObject("magazine");
					if(json.has("editor_store_url")){
						info.setEditorUrl(json.getString("editor_store_url"));
					}
					info.setPrice(json.getDouble("price"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return info;
	}

	public static boolean getAllowed(String content) {
		// Same false-on-error rule as getPurchase, reading allowed instead of success.
		boolean result = false;
		try {
			JSONObject json = new JSONObject(content);
			result = json.getBoolean("allowed");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	//GET POSTS
	public static List<Post> getPosts(String content) {
		// Same partial-list rule as getPublications, over the posts array.
		List<Post> result = null;
		try {
			JSONObject json = new JSONObject(content);

			JSONArray array = json.getJSONArray("posts");
			result = new ArrayList<Post>();
			for (int i = 0; i < array.length(); i++) {
				result.add(getPost(array.getJSONObject(i)));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static Post getPost(JSONObject json) throws JSONException {
		Post post = null;
		if (json != null) {
			post = new Post();
			post.setId(json.getInt("id"));
			post.setTitle(json.getString("title"));
			post.setAuthor(json.getString("author"));
			post.setImage_url(json.getString("image_url"));
			post.setPublished_at(json.getString("published_at"));
			post.setShort_text(json.getString("short_text"));
			post.setText(json.getString("text"));
			post.setUpdated_at(json.getString("updated_at"));
			// The nested magazine and publication objects are kept whole and their id is also
			// pulled out, so a nested object without an id fails the post.
			if (json.has("magazine")) {
				post.setMagazine(json.getJSONObject("magazine"));
				post.setMagazineId(json.getJSONObject("magazine").getInt("id"));
			}
			if (json.has("publication")) {
				post.setPublication(json.getJSONObject("publication"));
				post.setPublicationId(json.getJSONObject("publication").getInt("id"));
			}
			if (json.has("page")) {
				post.setPage(json.getJSONObject("page"));
			}
		}
		
		return post;
	}
	
	//GET TEASERS
	public static List<Teaser> getTeasers(String content) {
		List<Teaser> result = null;
		try {
			JSONObject json = new JSONObject(content);

			JSONArray array = json.getJSONArray("teasers");
			result = new ArrayList<Teaser>();
			for (int i = 0; i < array.length(); i++) {
				result.add(getTeaser(array.getJSONObject(i)));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * All five keys are required, and no id of its own is read; the teaser is tied to a magazine
	 * only through magazine_id.
	 */
	private static Teaser getTeaser(JSONObject json) throws JSONException {
		Teaser teaser = null;
		if (json != null) {
			teaser = new Teaser();
			
			teaser.setCover_url(json.getString("cover_url"));
			teaser.setImage_url(json.getString("image_url"));
			teaser.setPublished_at(json.getString("published_at"));
			teaser.setUpdated_at(json.getString("updated_at"));
			teaser.setMagazineId(json.getInt("magazine_id"));
		}
		return teaser;
	}
	
	//GET SEARCH ITEM
	public static List<SearchItem> getSearchResult(String content) {
		// Reads the same publications key as getPublications, but with the search layout of id,
		// title, image and magazines, and the same partial-list rule.
		List<SearchItem> result = null ;
		try {
			JSONObject json = new JSONObject(content);

			JSONArray array = json.getJSONArray("publications");
			result = new ArrayList<SearchItem>();
			for (int i = 0; i < array.length(); i++) {
				result.add(getSearchItem(array.getJSONObject(i)));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static SearchItem getSearchItem(JSONObject json) throws JSONException {
		
		SearchItem pub = null;
		if (json != null) {
			pub = new SearchItem();
			
			pub.setId(json.getInt("id"));
			pub.setTitle(json.getString("title"));
			pub.setImage(json.getString("image"));
			pub.setMagazines(getSearchMagazines(json.getJSONArray("magazines"),pub.getId()));
		}
		return pub;
	}
	
	/**
	 * Catches its own JSONException, so a bad magazine cuts the list short, but the enclosing
	 * search item is still returned with the magazines before it.
	 */
	private static List<SearchItemMagazine> getSearchMagazines(JSONArray array, int pubId){
		
		List<SearchItemMagazine> result = null;
		try {
			result = new ArrayList<SearchItemMagazine>();
			for(int i = 0; i < array.length(); i++){
				result.add(getSearchItemMagazine(array.getJSONObject(i), pubId));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static SearchItemMagazine getSearchItemMagazine(JSONObject json, int pubId) throws JSONException {
		SearchItemMagazine magazine = null;
		if (json != null) {
			magazine = new SearchItemMagazine();
			magazine.setCounts(json.getInt("counts"));
			magazine.setId(json.getInt("id"));
			magazine.setTitle(json.getString("title"));
			magazine.setImage(json.getString("image"));
			
			// The magazine id goes down to its pages and the publication id to the magazine, so
			// each records its parent's id without reading it from its own JSON.
			magazine.setPages(getSearchItemPages(json.getJSONArray("pages"),json.getInt("id")));
			magazine.setPubID(pubId);
		}
		return magazine;
	}
	
	/**
	 * Same cut-short rule as getSearchMagazines: a bad page ends the list, and the magazine keeps
	 * the pages before it.
	 */
	private static List<SearchItemPage> getSearchItemPages(JSONArray array, int magID){
		List<SearchItemPage> result = null ;
		try {
			result = new ArrayList<SearchItemPage>();
			for(int i = 0; i < array.length(); i++){
				result.add(getSearchItemPage(array.getJSONObject(i), magID));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static SearchItemPage getSearchItemPage(JSONObject json, int magID) throws JSONException {
		SearchItemPage page = null;
		if (json != null) {
			page = new SearchItemPage();
			page.setNumber(json.getInt("number"));
			page.setId(json.getInt("id"));
			page.setMatches(json.getString("matches"));
			page.setImage(json.getString("image"));
			page.setMagazineID(magID);
		}
		return page;
	}
}
