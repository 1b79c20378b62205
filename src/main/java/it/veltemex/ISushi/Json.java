package it.veltemex.ISushi;

import java.io.IOException;
import java.net.URL;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/* JSON parser */
public class Json {

	/* ATTRIBUTES */
	// Json
	public JsonNode rootNode;
	public URL url;
	public JsonParser parse;
	public ObjectMapper mapper;
	// support
	public JsonNode rootNode2; //used for temporary storage of json objects
	
	/* METHODS */
	// Parser methods
	public boolean loadJson(String url_string, String pos)
	{
		boolean res=false;
		mapper = new ObjectMapper();
		try {
			url = new URL(url_string);
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			parse = mapper.getJsonFactory().createJsonParser(url);
			// "permanent" fills rootNode and any other pos fills rootNode2, so a temporary load
			// never replaces the main document.
			if(pos.compareTo("permanent")==0)
			{
				rootNode = mapper.readTree(parse); //used for storing the MAIN json doc
			}
			else
			{
				rootNode2 = mapper.readTree(parse);//used only for temporary configuration of json
			}
			// Reached only when the whole document parsed. On any exception the trace is printed,
			// the target tree keeps its previous value and false is returned.
			res=true;
		} catch (JsonParseException e1) {
			e1.printStackTrace();
		} catch (JsonMappingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// The parser owns the URL stream, so closing it ends the connection too.
			try {
				if(parse!=null) parse.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return res;
	}
}
