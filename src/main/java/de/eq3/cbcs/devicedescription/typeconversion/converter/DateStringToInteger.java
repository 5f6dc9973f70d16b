package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateStringToInteger implements ITypeConverter {

    public static final String DATE_TIME_PATTERN = "yyyy_MM_dd HH:mm";
    private static final SimpleDateFormat DF;

    static {
        DF = new SimpleDateFormat(DATE_TIME_PATTERN);
    }

    @Override
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        byte[] data = new byte[4];
        try {
            //Allowed format
            //yyyy_MM_dd HH:mm
            Date d = DF.parse(logicalValue.toString());

            GregorianCalendar c = new GregorianCalendar();
            c.setTime(d);

            //Value used as offset in 5min
            //spans per day and started at 0:00
            int valueN3 = c.get(Calendar.HOUR_OF_DAY) * 12;
            valueN3 += c.get(Calendar.MINUTE) / 5;
            //round up if above half of the next 5min span
            if ((c.get(Calendar.MINUTE) % 5) > 2) {
                valueN3++;
            }

            data[0] = (byte) (valueN3 >> 1);
            //lowest bit of valueN3 in the top bit, day of month in the low bits
            data[1] = (byte) ((valueN3 & 1) << 7 | c.get(Calendar.DATE));
            //Month from 0-11 therefore increase by 1
            data[2] = (byte) (c.get(Calendar.MONTH) + 1);
            data[3] = (byte) (c.get(Calendar.YEAR) - 2000);

            return data;
        }
        catch(ParseException ex) {
            throw new ConversionException(DateStringToInteger.class, true, ex);
        }

    }

    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        try {
	    if(physicalValue.length != 4) {
		throw new ArrayIndexOutOfBoundsException(4);
	    }
	    //For explanation for this formula see method above
	    int valueN3 = (physicalValue[0] & 0xff) * 10;
	    if((physicalValue[1] & 0b1000_0000) != 0) {
		valueN3 += 5;
	    }
	    int hour = valueN3 / 60;
	    int min = valueN3 % 60;
	    int day = physicalValue[1] & 0b0011_1111;
	    //Month from 0-11 therefore decrease by 1
	    int month = physicalValue[2]-1;
	    int year = (physicalValue[3] & 0xff)+2000;

	    GregorianCalendar c = new GregorianCalendar(year, month, day, hour, min);
	    return DF.format(c.getTime());
	}
	catch(Exception ex) {
	    throw new ConversionException(DateStringToInteger.class, false, ex);
	}
    }


}
