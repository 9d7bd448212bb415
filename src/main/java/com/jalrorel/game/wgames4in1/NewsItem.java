package com.jalrorel.game.wgames4in1;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsItem {

	public int id  = 0x100;
	
	public int guid = -1;
	
	public String title = null;
	public String pubDate = null;
	public String gameName = null;
	
	public String bannerUrl = null;
	public String bannerCache = null;	
	
	public String description = null;
	
	public String imageUrl = null;
	public String imageCache = null;
	
	public String screenshotsUrl = null;
	public String screenshotsCache = null;	
	public int screenshotCount = 0;
	
	public String moreText = null;
	public String moreAction = null;
	
	public String downloadText = null;
	public String downloadAction = null;

	public boolean read = false;

	public boolean isValid()
	{
		return true;
	}

	/**
	 * Null optional groups are written as empty strings, with count 0 for screenshots, so every
	 * record has the same field layout. An IOException is only logged, leaving a partly written
	 * record.
	 */
	public void save(DataOutputStream dos)
	{
		// Local items are shown only; the store keeps just the fetched ones it counts.
		if (!isValid())
			return;
		try
		{
			dos.writeInt(id);
			dos.writeInt(guid);
			dos.writeUTF(title != null ? title : "");
			dos.writeUTF(pubDate != null ? pubDate : "");
			
			if (gameName != null)
			{
				dos.writeUTF(gameName);
			}
			else
			{
				dos.writeUTF("");
			}
			
			if (bannerUrl != null)
			{
	    		dos.writeUTF(bannerUrl);
	    		dos.writeUTF(bannerCache);
			}
			else
			{
				dos.writeUTF("");
				dos.writeUTF("");
			}
    		
    		dos.writeUTF(description != null ? description : "");
    		
    		dos.writeUTF(imageUrl != null ? imageUrl : "");
    		dos.writeUTF(imageCache != null ? imageCache : "");
    		// The screenshots group is written whenever its URL is set, even with count 0. Reading
    		// then drops it.
    		if (screenshotsUrl != null)
    		{
    			dos.writeUTF(screenshotsUrl);
    			dos.writeUTF(screenshotsCache);
    			dos.writeInt(screenshotCount);
    		}
    		else
    		{
    			dos.writeUTF("");
    			dos.writeUTF("");
    			dos.writeInt(0);
    		}
    		
    		if (moreAction != null)
    		{
				dos.writeUTF(moreText);
				dos.writeUTF(moreAction);
    		}
    		else
    		{
    			dos.writeUTF("");
    			dos.writeUTF("");
    		}
    		
    		if (downloadAction != null)
    		{
				dos.writeUTF(downloadText);
				dos.writeUTF(downloadAction);
    		}
    		else
    		{
    			dos.writeUTF("");
    			dos.writeUTF("");
    		}
    		
    		dos.writeBoolean(read);
		}
		catch (IOException e)
		{
			AppServices.Logger.log( "News::save:  cannot serialize to file" );
		}
	}
	
	/**
	 * Empty strings read back become null and clear their whole group. On IOException, fields read
	 * so far stay and the rest keep their defaults.
	 */
	public NewsItem(DataInputStream dis)
	{
		try
		{
			guid = dis.readInt();
    		title = dis.readUTF();
    		pubDate = dis.readUTF();
    		gameName = dis.readUTF();
    		if (gameName.equals(""))
    		{
    			gameName = null;
    		}
    		bannerUrl = dis.readUTF();
    		bannerCache = dis.readUTF();
    		if (bannerUrl.equals(""))
    		{
    			bannerUrl = null;
    			bannerCache = null;
    		}
    		description = dis.readUTF();
    		imageUrl = dis.readUTF();
    		imageCache = dis.readUTF();
    		
    		screenshotsUrl = dis.readUTF();
    		screenshotsCache = dis.readUTF();
    		screenshotCount = dis.readInt();
    		if (screenshotCount == 0)
    		{
    			screenshotsUrl = null;
    			screenshotsCache = null;
    		}
    		
    		moreText = dis.readUTF();
    		moreAction = dis.readUTF();
    		if (moreAction.equals(""))
    		{
    			moreAction = null;
    			moreText = null;
    		}
    		
    		downloadText = dis.readUTF();
    		downloadAction = dis.readUTF();
    		if (downloadAction.equals(""))
    		{
    			downloadAction = null;
    			downloadText = null;
    		}
    		
    		read = dis.readBoolean();
		}
		catch (IOException e)
		{
			AppServices.Logger.log( "News::News:  cannot deserialize from file" );
		}
	}

	public NewsItem()
	{
	}
	
	/**
	 * Tags not listed are skipped, and the loop ends when nextTag() returns END_TAG. A non-numeric guid or
	 * count throws NumberFormatException.
	 */
	public NewsItem parse( XmlPullParser newsXml ) throws IOException, XmlPullParserException
	{
		int eventType = 0;
		
		eventType = newsXml.nextTag();

		while (true)
		{
			String tagName = null;

			newsXml.require( XmlPullParser.START_TAG, null, null );
			tagName = newsXml.getName();

			if ( tagName.equals("guid") )
			{
				guid = Integer.valueOf(newsXml.nextText());
			}
			else if ( tagName.equals("title") )
			{
				title = newsXml.nextText();
			}
			else if ( tagName.equals("pubDate") )
			{
				pubDate = newsXml.nextText();
			}
			else if ( tagName.equals("gameName") )
			{
				gameName = newsXml.nextText();	
			}
			else if ( tagName.equals("banner") )
			{
				bannerUrl = newsXml.getAttributeValue(null, "url");
				bannerCache = newsXml.getAttributeValue(null, "cache");
				newsXml.nextText();
			}
			else if ( tagName.equals("description") )
			{
				description = newsXml.nextText();
			}
			else if ( tagName.equals("image") )
			{
				imageUrl = newsXml.getAttributeValue(null, "url");
				imageCache = newsXml.getAttributeValue(null, "cache");
				newsXml.nextText();
			}
			else if ( tagName.equals("screenshots") )
			{
				screenshotsUrl = newsXml.getAttributeValue(null, "url");
				screenshotCount = Integer.valueOf(newsXml.getAttributeValue(null, "count"));
				screenshotsCache = newsXml.getAttributeValue(null, "cache");
				newsXml.nextText();
			}
			else if ( tagName.equals("more") )
			{
				moreText = newsXml.getAttributeValue(null, "text");
				moreAction = newsXml.getAttributeValue(null, "action");
				newsXml.nextText();
			}
			else if ( tagName.equals("download") )
			{
				downloadText = newsXml.getAttributeValue(null, "text");
				downloadAction = newsXml.getAttributeValue(null, "action");
				newsXml.nextText();
			}
			eventType = newsXml.nextTag();
			if (eventType == XmlPullParser.END_TAG)
				break;
		}
		
		// Each group is kept only when all its parts arrived, so a banner without a cache is
		// dropped entirely. Screenshots also need a nonzero count.
		if (bannerUrl == null || bannerCache == null)
		{
			bannerUrl = null;
			bannerCache = null;
		}
		if (imageUrl == null || imageCache == null)
		{
			imageUrl = null;
			imageCache = null;
		}
		if (screenshotsUrl == null || screenshotsCache == null || screenshotCount == 0)
		{
			screenshotsUrl = null;
			screenshotsCache = null;
			screenshotCount = 0;
		}
		if (moreAction == null || moreText == null)
		{
			moreAction = null;
			moreText = null;
		}
		if (downloadAction == null || downloadText == null)
		{
			downloadAction = null;
			downloadText = null;
		}		
		
		return this;
	}
	
}
