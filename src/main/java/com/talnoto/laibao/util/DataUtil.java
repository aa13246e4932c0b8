/*
 * Formats the current time and parses timestamps to epoch milliseconds. Each call builds its own
 * SimpleDateFormat with the China locale and the default time zone.
 */
package com.talnoto.laibao.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataUtil {
    
    public static String getYYMMDDhhmmss(){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy:MM:dd HH:mm:ss",Locale.CHINA);
        Date date=new Date();
        return sdf.format(date);
    }
    public static long getlong(String time) throws ParseException {
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.CHINA);
        return sdf.parse(time).getTime();
    }
    
}
