package com.jalrorel.game.wgames4in1;

import java.io.IOException;
import java.util.zip.ZipFile;

public final class SignedZipFile extends ZipFile
{
	public static Object[] scratch = new String[3];
	public Object records = null;
	private ZipEntryHandle entry;
	
	/**
	 * The argument must be a String array. Element 0 is the zip path, and element 1 is returned
	 * for code 2.
	 */
	public SignedZipFile(Object garbage) throws IOException 
	{
		super(((String[]) garbage)[0]);
		
		records = garbage;
		
		entry = (ZipEntryHandle)getResource((byte)13);
	}
	
    public final TextStyle verify() 
	{

		TextStyle style = TextStyle.getInstance();

		scratch[1] = entry.getCrcAndClose() + "";
		
		if( scratch[1] != null && !( (String) getResource((byte) 3) ).startsWith( (String) scratch[1] ) )
		{
			style = TextStyle.getInstance();
		}

        return style;
    }
    
    /**
     * Codes other than 2 and 13 return null.
     */
    protected final Object getResource( byte oper)
    {	
        Object output = null;
        switch( oper)
        {
        case 2:
            output = ( (String[]) records )[1];
            break;
        case 13:
            output = new ZipEntryHandle(this);
            break;
        }
        return output;
    }
}
