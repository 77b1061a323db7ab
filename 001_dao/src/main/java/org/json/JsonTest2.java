/*
 * Parses a fixed JSON array of typed objects and, for each element, appends an HTML fragment to
 * the buffer matching its type, printing each type as it goes; a malformed array is reported by
 * stack trace.
 */
package org.json;

public class JsonTest2 {
	public static void main(String[] args) {
		String s = "[{\"type\":\"page\",\"view\":{}},{\"text\":\"Form Title\",\"type\":\"title\",\"view\":{}}]";
		try {
		  JSONArray jsonArray = new JSONArray(s);
		  int len = jsonArray.length();

		  StringBuilder title = new StringBuilder();
		  StringBuilder instructions = new StringBuilder();
		  StringBuilder footer = new StringBuilder();
		  StringBuilder formTitle = new StringBuilder();
		  StringBuilder properties = new StringBuilder();
		  for (int i = 0; i < len; i++) {
			  JSONObject obj = jsonArray.getJSONObject(i);
			  // get throws JSONException when "type" is missing, which ends the whole loop at the
			  // catch below.
			  String type = (String)obj.get("type");
			  if (type.equals("page")) {
				  title.append("<head><title>");
				  // optString, unlike get, does not throw when "title" is absent, as with the page
				  // object in the sample input.
				  title.append(obj.optString("title"));
				  title.append("</title></head>");
			  } else if (type.equals("title")) {
				  formTitle.append("<div>");
				  formTitle.append(obj.get("text").toString());
				  formTitle.append("</div>");
			  } else if (type.equals("propertyKey")) {
				  properties.append("<tr><td>");
				  properties.append(obj.get("text").toString());
				  properties.append("</td>");
			  } else if (type.equals("propertyValue")) {
				  properties.append("<td>");
				  properties.append(obj.get("text").toString());
				  properties.append("</td></tr>");
			  }
				  
			  System.out.println(type);	  	
		  }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
