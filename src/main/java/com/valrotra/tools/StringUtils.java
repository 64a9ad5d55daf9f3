package com.valrotra.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valrotra.tools.configuration.ToolsLogLevel;
import com.valrotra.tools.encryption.Crypter;

import java.awt.Color;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * various and diverse functions dealing with String handling such as
 * - one-way crypting and cheap encoding
 * - directly writing sorted maps to the logging output
 * - manual parsing of strings with substitutions for placeholders and other simple operations
 * - html handling only for converting html to simple text
 * - serializing / deserializing of strings 
 * - the all time favorite: indentation functions for debugging purposes 
 * The methods implemented here should focus on strings only. Methods that have only a remote connection to
 * strings should be located elsewhere.
 */
public class StringUtils
{
	private static final Logger log = LoggerFactory.getLogger(StringUtils.class);
	
	private StringUtils()
	{
	}
	
	
   /**
    * extracts the last component separated by the separator.
    * 
    * abc;def;ghi -> ghi
    * 
    * @param string
    * @param separator
    * @return
    */
	public static String getLastComponent(String string,String separator)
	{
		int lastIndex=string.lastIndexOf(separator);
		
		return lastIndex==-1? string:string.substring(lastIndex+separator.length());
	}
	
	/**
	 * returns everything left while stripping off the last component
	 * abc;def;ghi -> abc;def
	 * 
	 * @param string
	 * @param separator
	 * @return
	 */
	public static String getButLastComponent(String string,String separator)
	{
		int lastIndex=string.lastIndexOf(separator);
		
		return lastIndex==-1? "":string.substring(0,lastIndex);
	}

	/**
	 * returns the first part from the string (part from the beginning to the left off the first separator).
	 * abc;def;ghi -> abc
	 * @param string
	 * @param separator
	 * @return
	 */
	public static String getFirstComponent (String string,String separator)
	{
		int index=string.indexOf(separator);
		
		return index==-1? string:string.substring(0,index);
	}

	/**
	 * returns all but the first component off the string
	 * abc:def:ghi -> def:ghi
	 * @param string
	 * @param separator
	 * @return
	 */
	public static String getButFirstComponent(String string,String separator)
	{
		int index=string.indexOf(separator);

		return index==-1? "":string.substring(index+separator.length());
	}
	
	
	/**
	 * creates String from any Serializable object.
	 * @param object
	 * @return
	 */
	public static String toString(Serializable object)
	{
		//serialize object fields to byte stream
		if (object==null)
			return "";
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		
		try
		{
			ObjectOutputStream oo = new ObjectOutputStream(out);
			oo.writeObject(object);
			oo.close();
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("ID object is not serializable.");
		}
		return new String(Base64.getEncoder().encode(out.toByteArray()), StandardCharsets.UTF_8);
	}
	
	
	/**
	 * creates Object.
	 * @param base64String encoded bytestream
	 * @return
	 */
	@Deprecated
	public static Serializable toObject(String base64String)
	{
		return toObject(base64String, ObjectInputStream.class);
	}

	/**
	 * creates Object.
	 * @param base64String encoded bytestream
	 * @return
	 */
	@Deprecated
	public static Serializable toObject(String base64String, Class<? extends ObjectInputStream> loader)
	{
		try
		{
			if (base64String==null || base64String.isEmpty())
				return null;
			
			byte[] bytes= Base64.getDecoder().decode(base64String.getBytes(StandardCharsets.UTF_8));
			
			ByteArrayInputStream in=new ByteArrayInputStream(bytes);
			ObjectInputStream oi = loader.getConstructor(InputStream.class).newInstance(in);
			Object result=oi.readObject();
			oi.close();
			return (Serializable)result;
		}
		catch(Throwable e)
		{
			throw new IllegalStateException("Unable to deserialize ID object: "+e.getMessage());
		}
		
	}


	/**
	 * creates a simple, one-way SHA hash of an input string. the hash is hex encoded.
	 * @param input
	 * @return
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static String createSHAHash(String input) throws IOException, NoSuchAlgorithmException
	{
		MessageDigest md;
		md = MessageDigest.getInstance("SHA");
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(input.getBytes(StandardCharsets.UTF_8));
		out.flush();
		out.close();
		
		md.update(out.toByteArray());
		byte raw[] = md.digest();
		
		String hash = (new BigInteger(1, raw)).toString(16);
		return hash;
	}

	/**
	 * logs each line of the string to the specified logger with the specified level
	 * 
	 * @param logger
	 * @param level
	 * @param multilineMessage
	 * @param linePrefix prefix for each line, may be null
	 */
	public static void log(Logger logger,ToolsLogLevel level,String multilineMessage,String linePrefix)
	{
		StringTokenizer tokenizer=new StringTokenizer(multilineMessage,"\n");
		
		while (tokenizer.hasMoreElements())
		{
			String line=(String)tokenizer.nextElement();
			
			if (line.endsWith("\r"))
				level.log(logger,linePrefix==null? line.substring(0,line.length()-1):linePrefix+line.substring(0,line.length()-1));
			else
				level.log(logger,linePrefix==null?line:linePrefix+line);
		}
	}

	/**
	 * returns a html string representation of the color ready for usage in e.g. a stylesheet.
	 * 
	 * @param color
	 * @return
	 */
	public static String colorToHex (Color color)
	{
		return String.format("#%02x%02x%02x",color.getRed(),color.getGreen(),color.getBlue());
	}	

	
	/**
	 * converts the date to a LocalDate (day of month, month and year) in the system default
	 * time zone, disregarding hour, minutes, seconds
	 * 
	 * @param d
	 * @return
	 */
	public static LocalDate toLocalDate(Date d)
	{
		Instant instant = new java.util.Date(d.getTime()).toInstant();

		LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
		return localDate;
	}

	

	/**
	 * @param elements
	 * @param separator
	 * @return
	 * 
	 * @see #getReadableList(Object[], String, com.valrotra.tools.StringUtils.Formatter)
	 */
	public static String getReadableList(Object[] elements,String separator)
	{
		return (getReadableList(elements, separator, DEFAULT_FORMATTER));
	}

	/**
	 * generates String consisting of string representation of the elements which
	 * are separated by the separator.
	 * 
	 * @param elements
	 * @param separator
	 * @param formatter 
	 * @param revert iterate from the end backwards if this is true
	 * @return
	 */
	public static <T> String getReadableList(T[] elements,String separator, Formatter<? super T> formatter, boolean revert)
	{
		if (elements==null)
			return "<null>";
		
		if (elements.length==0)
			return "";
		
		StringBuilder p=new StringBuilder();
		
		if (revert)
			for(int i=elements.length-1;i>=0;i--)
				p.append(separator).append(formatter.toString(elements[i]));
		else
			for(T element:elements)
				p.append(separator).append(formatter.toString(element));
		
		return p.substring(separator.length());
	}
	

	/**
	 * generates String consisting of string representation of the elements which
	 * are separated by the separator.
	 * 
	 * @param elements
	 * @param separator
	 * @param formatter 
	 * @return
	 */
	public static <T> String getReadableList(T[] elements,String separator, Formatter<? super T> formatter)
	{
		return getReadableList(elements, separator, formatter, false);
	}
	
	/**
	 * @param elements
	 * @param separator
	 * @return
	 * 
	 * @see #getReadableList(Collection, String, com.valrotra.tools.StringUtils.Formatter)
	 */
	public static <T> String getReadableList(Collection<T> elements,String separator)
	{
		return (getReadableList(elements, separator, DEFAULT_FORMATTER));
	}
	
	/**
	 * generates String consisting of string representation of the elements which
	 * are separated by the separator.
	 * 
	 * @param elements
	 * @param separator
	 * @param formatter 
	 * @return
	 */
	public static <T> String getReadableList(Collection <T> elements,String separator, Formatter<? super T> formatter)
	{
		return getReadableList(elements, separator, formatter, false);		
	}
	
	/**
	 * generates String consisting of string representation of the elements which
	 * are separated by the separator.
	 * 
	 * @param elements
	 * @param separator
	 * @param formatter 
	 * @param skipNullValues if true, values where the formatter returns null are simply skipped and don't appear at all in the output
	 * @return
	 */
	public static <T> String getReadableList(Collection<T> elements,String separator, Formatter<? super T> formatter, boolean skipNullValues)
	{		
		if (elements.isEmpty())
			return "";
		
		StringBuilder p=new StringBuilder();
		boolean atLeastOne=false; //did we add at least one element
		
		for(T element:elements)
		{
			String s=formatter.toString(element);
			if (s==null && skipNullValues)
				continue;
			
			atLeastOne=true;
			p.append(separator).append(s);
		}
		
		return atLeastOne?p.substring(separator.length()):"";
	}

	
	/**
	 * creates a list of Strings from a text, separated by ";" each. Tokens consisting
	 * only of whitespace will be ignored.
	 * 
	 * @param text
	 * @return
	 */
	public static String[] parseString(String text)
	{
		return parseString(text,";");
	}

	/**
	 * creates a list of Strings from a text, separated by specified delimiter(s). tokens
	 * consisting only of whitespace will be ignored.
	 * 
	 * @param text
	 * @param delimiter  delimiter for the tokens
	 * 
	 * @return
	 */
	public static String[] parseString(String text,String delimiter)
	{
		return parseString(text,delimiter,false);
	}	
	
	/**
	 * creates a list of Strings from a text, separated by specified delimiter(s). tokens
	 * consisting only of whitespace will be ignored unless includeEmpty is set.
	 * 
	 * @param text
	 * @param delimiter  delimiter for the tokens
	 * @param includeEmpty set to true to include empty tokens (only whitespace)
	 * 
	 * @return
	 */
	public static String[] parseString(String text,String delimiter,boolean includeEmpty)
	{
		StringTokenizer tokenizer=new StringTokenizer(text,delimiter);
		List<String> token=new ArrayList<String>();
		while (tokenizer.hasMoreElements())
		{
			String s=tokenizer.nextToken();
			
			//dont't accept empty strings
			if (!includeEmpty && s.trim().isEmpty())
				continue;
			
			token.add(s);
		}
		
		return token.toArray(new String[]{});
	}

	

	/**
	 * replaces all html tags in a message by a blank
	 * 
	 * @param message
	 * @return message without HTML statments
	 */
	public static String removeHTML(String message)
	{
		if (message == null)
			return null;
		
		String noHtmlString = message.replaceAll("<.*?>"," ");
		noHtmlString = noHtmlString.replaceAll(" {2}"," ");
		return noHtmlString;
	}
	
	/**
	 * tries to preserve layout of message but only use actual text elements of a message
	 * @param message
	 * @return
	 */
	public static String convertToLabelString(String message)
	{
		if (message == null)
			return null;
		
		message = message.replaceAll("\t", "   ");
		message = message.replaceAll("\n", " ");
		return message;
	}

	/**
	 * counts c in text
	 * 
	 * @param text
	 * @param c
	 * @return
	 */
	public static int countChars(String text,char c)
	{
		int i=0;
		int index=text.indexOf(c);

		while (index!=-1)		
		{
			i++;
			index=text.indexOf(c, index+1);
		}
		return i;
	}

	/**
	 * replaces all occurences of placeholder in text by content
	 * 
	 * @param text
	 * @param placeholder
	 * @param content
	 * @return
	 */
	public static String fillIn (String text,String placeholder,String content)
	{
		StringBuilder processedText=new StringBuilder (text);
		
		int index=processedText.indexOf(placeholder);

		if (index==-1)
			return text;
		
		while (index!=-1)		
		{
			processedText.replace(index,index+placeholder.length(),content);
			
			//search behind filled-in value to prevent endless loop if keyword is contained in content
			index=processedText.indexOf(placeholder,index+content.length());
		}

		return processedText.toString();
	}
	
	/**
	 * collects all parts of the text that are enclosed by a pair of delimiters
	 * 
	 * @param text
	 * @param delimiter
	 * @param includeDelimiter set to true to keep the delimiters in the collected parts
	 * @return
	 */
	public static LinkedHashSet<String> getParameter(String text, String delimiter,boolean includeDelimiter)
	{
		StringBuilder filledPattern=new StringBuilder (text);
		LinkedHashSet<String> parameter=new LinkedHashSet<String>();
		
		int index=filledPattern.indexOf(delimiter);

		if (index==-1)
			return parameter;
			
		boolean started=false;
		int startIndex=-1;
		
		while (index!=-1)		
		{
			if (!started)
			{
				started=true;
				startIndex=index;
			}
			else
			{
				started=false;
				
				if (includeDelimiter)
					parameter.add(filledPattern.substring(startIndex, index+delimiter.length()));
				else
					parameter.add(filledPattern.substring(startIndex+delimiter.length(), index));
			}
			
			if (index+delimiter.length()>=filledPattern.length())
				index=-1;
			else
				index=filledPattern.indexOf(delimiter,index+delimiter.length());			
		}
		
		return parameter;
	}
	
	/**
	 * parses parameters from strings containing parameters in form name1=value1;name=value2;...
	 * @param text text containing parameters
	 * @param parameterDelimiter delimiter character separating the different parameters
	 * @return map containing the parameter name as key and parameter value as value.
	 */
	public static Map<String, String> parseParameters(String text, String parameterDelimiter)
	{
		String[] components=parseString(text, parameterDelimiter, false);
		Map<String, String> parameterMap=new HashMap<String, String>(components.length);
		
		for(String component:components)
		{
			String parameterName=getFirstComponent(component, "=").trim();
			String parameterValue=getButFirstComponent(component, "=").trim();
			
			if (parameterMap.containsKey(parameterName))
				log.debug("parseParameters ::: overriding {}={} with {} ::: {}",parameterName,parameterMap.get(parameterName),parameterValue,text);
				
			parameterMap.put(parameterName, parameterValue);
		}
		return parameterMap;
	}
	
	/**
	 * replaces place holder in text with values from parameters. the replacement is repeated as long as
	 * a pass still changes the text, at most 10 passes, so place holders contained in values are replaced as well.
	 * 
	 * @param text text containing place holders
	 * @param parameterMap map containing place holder name as key and the string to put into place holder as value
	 * @return replaced text
	 */
	public static String fillIn(String text, Map<String, String> parameterMap)
	{
		String current=text;
		int passCount=0;
		boolean changed;
		do
		{
			//assume nothing changed
			changed=false;
			
			//iterate through all given parameters
			for(Map.Entry<String, String> entry:parameterMap.entrySet())
			{
				//replace parameter name by parameter
				String next=fillIn(current, entry.getKey(), entry.getValue());
				
				//check if this parameter replaced something
				if (next!=current)
				{
					//we had a change, therefore repeat the loop
					changed=true;
					
					//set the new replaced string
					current=next;
				}
			}			
			passCount++;
		}
		while (changed && passCount<10);
		
		return current;
	}
	
	/**
	 * generates an hex string e.g. 0x00FF0A ready to be parsed by Color.decode
	 * 
	 * @param color
	 * @return
	 */
	public static String toHexString(Color color)
	{
		String redPart=Integer.toHexString(color.getRed());
		if (redPart.length()==1)
			redPart="0"+redPart;
		
		String greenPart=Integer.toHexString(color.getGreen());
		if (greenPart.length()==1)
			greenPart="0"+greenPart;
		
		String bluePart=Integer.toHexString(color.getBlue());
		if (bluePart.length()==1)
			bluePart="0"+bluePart;
		
		return "0x"+redPart.toUpperCase()+greenPart.toUpperCase()+bluePart.toUpperCase();		
	}
	
	public static class Indent
	{
		private StringBuffer indent;
		private int level;
		private String string;
		private int stringLength;
		private final Logger log;
		private boolean mute;
		private String output="";
		
		public Indent ()
		{
			this (null);
		}
		
		public Indent (Logger log)
		{
			this (log,"  ");
		}
		
		public Indent (Logger log,String string)
		{
			this.log=log;
			
			setString (string);
			
			reset ();
		}
		
		public void setString (String string)
		{
			this.string=string;
			stringLength=string.length ();
			indent=new StringBuffer ();
		}
		
		public String get ()
		{
			return get ("");
		}
		
		public String get (String text)
		{
			while (indent.length ()<level*stringLength)
				indent.append (string);
			String string=indent.substring (0,level*stringLength)+text;
			if (log!=null && log.isDebugEnabled ()&& !mute)
					log.debug (string);
			if (log==null)
				output+=(string.length ()>70?string.substring (0,69)+"...":string)+"\n";
			return string;
		}

		public String enter ()
		{
			level++;
			return "";
		}

		public String enter (String text)
		{
			String string=get (text);
			level++;
			return string;
		}

		public String leave ()
		{
			level--;
			return "";
		}

		public String leave (String text)
		{
			level--;
			return get (text);
		}
		
		public void reset ()
		{
			level=0;
			mute=false;
		}
		
		public int getLevel ()
		{
			return level;
		}
		
		public void setLevel (int level)
		{
			this.level=level;
		}
		
		public void setMute (boolean mute)
		{
			this.mute=mute;
		}

		public String getContent ()
		{
			return output;
		}
	}
	
	/**
	 * generates a String from a byte[].
	 * @param signature
	 * @return
	 */
	public static String encodeBase64(byte[] signature)
	{
		return new String(Base64.getEncoder().encode(signature), StandardCharsets.UTF_8);
	}
	
	/**
	 * generates a byte[] from a String.
	 * @param signature
	 * @return
	 */
	public static byte[] decodeBase64(String signature)
	{
		return Base64.getDecoder().decode(signature);
	}
	
	
	/**
	 * generates a String representation of stacktrace of a specified depth.
	 * @param lines number of stack frames to include
	 * @return
	 */
	public static String getStackTrace(int lines)
	{
		 try {throw new Exception("trace");}
		 catch(Exception e)
		 {
			 StringWriter writer=new StringWriter();
			 PrintWriter pwriter=new PrintWriter(writer);
			 for (int i=1;i<lines+1;i++)
			 {
				 if (e.getStackTrace().length>i)
					 pwriter.write("                      "+e.getStackTrace()[i].toString()+"\n");
			 }
			 return writer.getBuffer().toString();
		 }
	}
	
	/**
	 * gets a string representation of a possibly nested throwable object.
	 * @param e
	 * @return an empty string in the case that the argument is null.
	 */
	public static String getStackTraceString(Throwable e)
	{
		if (e==null)
			return "";
		
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		PrintWriter pout=new PrintWriter(bout,true,StandardCharsets.UTF_8);
		e.printStackTrace(pout);
		
		pout.flush();
		
		return bout.toString(StandardCharsets.UTF_8);
	}
	
	
	/**
	 * parse the passed string to string parameters according to key keyValueDelim value parameterDelim key keyValueDelim value ...
	 * @param input
	 * @param requiredParameter keys that must be present
	 * @param parameterDelim, i.e. ;
	 * @param keyValueDelim, i.e. =
	 * @return
	 * @throws Exception
	 */
	public static Properties parseParameter(String input, String[] requiredParameter, String parameterDelim, String keyValueDelim) throws Exception
	{
		Properties map=new Properties();

		String[] parameterStrings=input.split(parameterDelim);
		for(String parameterString:parameterStrings)
		{
			//trivial input check
			if (parameterString.indexOf(keyValueDelim)<=0)
			{
				StringUtils.createException(input, requiredParameter, parameterDelim, keyValueDelim);
			}
			//get parameter string pre and post delimiter
			String pre=parameterString.substring(0, parameterString.indexOf(keyValueDelim));
			String post=parameterString.substring(parameterString.indexOf(keyValueDelim)+1);
			
			map.put(pre, post);
		}
		//has right number of parameters
		if (map.keySet().size()<requiredParameter.length)
		{
			StringUtils.createException(input, requiredParameter, parameterDelim, keyValueDelim);
		}
		//has all parameters
		for(String parameterString:requiredParameter)
		{
			if (!map.containsKey(parameterString))
			{
				StringUtils.createException(input, requiredParameter, parameterDelim, keyValueDelim);
			}
		}
		return map;
	}
	
	/**
	 * throws an Exception describing the expected syntax
	 * @param key
	 * @throws Exception
	 */
	private static void createException(String key, String[] requiredParameter, String parameterDelim, String keyValueDelim) throws Exception
	{
		throw new Exception("parameter "+key+" has wrong syntax, usage '"+"key"+keyValueDelim+"value"+parameterDelim+"key"+keyValueDelim+"value...', keys:"+Arrays.asList(requiredParameter));
	}
	
	/**
	 * generates a link containing the specified parameter
	 * @param urlWithSlash
	 * @param properties
	 * @param id
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static String generateIdLink(String urlWithSlash, Properties properties, String id, String key) throws Exception
	{
		StringBuilder parameterString=new StringBuilder();
		for(Object k:properties.keySet())
		{
			String parameterKey=(String)k;
			parameterString.append(parameterKey).append("=").append(properties.getProperty(parameterKey)).append("&");
		}
		parameterString.append("id=").append(id).append("&");
		parameterString.append("key=").append(key);
		
		String encrypted=Crypter.encrypt(parameterString.toString(), "test", "Blowfish");
		
		return urlWithSlash+"link?data="+URLEncoder.encode(encrypted, StandardCharsets.UTF_8);
	}

	/**
	 * percent-encodes upper case letters A-Z, white space, line breaks and several special characters
	 * @param in
	 * @return
	 */
	public static String replaceIllegalChars(String in)
	{
		if (in==null)
			return null;
		
		StringBuilder out=new StringBuilder();
		
		for(int i=0;i<in.length();i++)
		{
			char c=in.charAt(i);

			if (c>='A' && c<='Z')
			{
				int old =Character.getNumericValue(c)-Character.getNumericValue('A');
				int ascii =65+old;
				out.append("%").append(Integer.toHexString(ascii));
			}
			else if (c==' ')
				out.append("%20");
			else if (c==',')
				out.append("%2C");
			else if (c=='?')
				out.append("%3F");
			else if (c=='.')
				out.append("%2E");
			else if (c=='!')
				out.append("%21");
			else if (c==':')
				out.append("%3A");
			else if (c==';')
				out.append("%3B");
			else if (c=='&')
				out.append("%26");
			else if (c=='|')
				out.append("%7C");
			else if (c=='"')
				out.append("%22");
			else if (c=='<')
				out.append("%3C");
			else if (c=='>')
				out.append("%3E");
			else if(c=='\r')
				out.append("%0D");
			else if(c=='\n')
				out.append("%0A");
			else
				out.append(c);
		}
		return out.toString();
	}

	/**
	 * gets a point <x>,<y>
	 * @param textValue
	 * @return
	 */
	public static Point getPoint(String textValue)
	{
		if (textValue == null)
			return null;
		
		String[] strings = StringUtils.parseString(textValue,",");
		
		if (strings.length != 2)
			throw new IllegalArgumentException("Format must be in <x>,<y>: "+ textValue);
		
		return new Point(Integer.parseInt(strings[0]),Integer.parseInt(strings[1]));
	}
	
	/**
	 * dumps a sorted map (to trace or info level)
	 * @param log
	 * @param loglevel
	 * @param map
	 */
	public static void dump(Logger log,ToolsLogLevel loglevel,Map<?,?> map)
	{
		if (loglevel==ToolsLogLevel.INFO && !log.isInfoEnabled())
			return;

		if (loglevel==ToolsLogLevel.TRACE && !log.isTraceEnabled())
			return;
		
		ArrayList<Object> keys=new ArrayList<Object>(map.keySet());
		
		keys.sort(Comparator.comparing(String::valueOf));
		
		int maxLength=0;
		
		for(Object o:keys)
		{
			maxLength=Math.max(maxLength, (o instanceof String?(String)o:""+o).length());
		}
		
		String padding=" ".repeat(Math.max(0, maxLength+1));
		
		for(Object o:keys)
		{
			String s=(o+padding).substring(0,maxLength);
			
			if (loglevel==ToolsLogLevel.INFO)
				log.info("{} = '{}'",s,(s.indexOf("assword")>0?"********":map.get(o)));
				
			if (loglevel==ToolsLogLevel.TRACE)
				log.trace("{} = '{}'",s,(s.indexOf("assword")>0?"********":map.get(o)));
		}
	}

	
	/**
	 * generates a string representation of heap memory usage in KB
	 * 
	 * @return
	 */
	public static String getMemoryUsageString()
	{
		long free=Runtime.getRuntime().freeMemory();
		long total=Runtime.getRuntime().totalMemory();
		return (free/1024) +" of "+ (total/1024)+" KB free (" + ((total-free)/1024)+"KB used)";
	}
	
	
	/**
	 * replaces all environment variables (having the format ${VARIABLENAME}) in function text and returns the adapted text. If one placeholder can't be found (missing env variable),
	 * the placeholder is not replaced and remains in the string
	 * 
	 * @param text
	 * @return
	 */
	public static String replaceEnvironmentVariables(String text)
	{
		Map<String,String> replacements=new HashMap<String,String>();
		
		int openPosition=text.indexOf("${");
		
		while (openPosition!=-1)
		{
			openPosition+=2;
			
			int closePosition=text.indexOf("}",openPosition);
			
			if (closePosition==-1)
			{
				log.warn("no matching close position  in {}",text);
				break;
			}
			
			if (openPosition==closePosition)
			{
				log.warn("empty placeholder found in {}",text);
			}
			else
			{
				String variableName=text.substring(openPosition,closePosition);
				
				String value=System.getenv(variableName);
				if (value==null)
				{
					log.warn("no value found for ${{}}",variableName);
				}
				else
				{
					replacements.put("${"+variableName+"}",value);
				}
			}
			
			openPosition=text.indexOf("${",closePosition);
		}
		 
		for(Map.Entry<String,String> entry:replacements.entrySet())
		{
			text=text.replace(entry.getKey(), entry.getValue());
		}
		
		return text;
	}
	
	/**
	 * interface for string formatter to be used for {@link StringUtils#getReadableList(Object[], String, Formatter)}
	 * and {@link StringUtils#getReadableList(Collection, String, Formatter)} if String.valueOf is not suitable (e.g. for determining
	 * which variant of String.valueOf to use).
	 */
	public interface Formatter<T>
	{
		public String toString(T element);
	}
	
	private static final Formatter<Object> DEFAULT_FORMATTER=new Formatter<Object>()
	{
		@Override
		public String toString(Object element)
		{
			return element==null? null:element.toString();
		}		
	};

	/**
	 * generates a JSON string from specified object.
	 * @param o
	 * @param useLineBreaks set to true if pretty printing rather than compact one-line without line breaks is required
	 * @return
	 */
	public static String toJson(Object o,boolean useLineBreaks)
	{
		GsonBuilder builder=new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                .serializeNulls();
		
		 if (useLineBreaks)
			 builder=builder.setPrettyPrinting();
		 
		 Gson gson = builder.create();
		 return gson.toJson(o);
	}
	
	
	public static <T> T fromJson(String s,Class<T> t)
	{
		 GsonBuilder builder = new GsonBuilder()
	                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
	                .serializeNulls();
		
		 Gson gson = builder.create();
		 		 
		 return gson.fromJson(s,t);
	}
}
