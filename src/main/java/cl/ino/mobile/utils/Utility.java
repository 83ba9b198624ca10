/*
 * Static helpers for an Android app: they report whether Huawei or Google mobile services are
 * usable, test strings for content, convert, format and compare dates, and check Chilean RUT
 * strings and e-mail addresses. The nested Fechas class holds the date work; its formatting and
 * parsing methods each build a fresh SimpleDateFormat per call, using the default locale and time
 * zone, and most swallow exceptions and return null. Some date methods feed one another:
 * getHourFromString uses dateToStringCuatroDigitosAnio, calculaMeses uses ponerAnioMesActual and
 * formatearDate, and fechaAPalabras uses diaSemanaLetras and MesALetras. RUT checking runs
 * validateRut for format rules and then checkDV for the check digit.
 */
package cl.ino.mobile.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

public class Utility {
    /**
     * Callable that blocks its running thread for the given number of milliseconds, then returns
     * that thread's name, so callers can see which executor thread ran it.
     */
    public static class MyCallable implements Callable<String> {
        private long waitTime;
        /**
         * The int argument is widened to long and then used by Thread.sleep.
         */
        public MyCallable(int timeInMillis) {
            this.waitTime = timeInMillis;
        }

        @Override
        public String call() throws Exception {
            Thread.sleep(waitTime);
            //return the thread name executing this callable task
            return Thread.currentThread().getName();
        }
    }

    /**
     * Returns false for a null context without calling the Huawei API; otherwise true only when
     * the availability check reports SUCCESS. The result is logged under the tag "Info".
     */
    public static boolean isHmsAvailable(Context context) {
        boolean result = false;
        if (null != context) {
            if (com.huawei.hms.api.HuaweiApiAvailability
                    .getInstance().isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                result = true;
            }
        }
        Log.i("Info", "isHmsAvailable: " + result);
        return result;
    }

    /**
     * Same pattern as isHmsAvailable but against Google Play services: a null context gives false,
     * and only a SUCCESS code gives true.
     */
    public static boolean isGmsAvailable(Context context) {
        boolean result = false;
        if (null != context) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                result = true;
            }
        }
        Log.i("Info", "isGmsAvailable: " + result);
        return result;
    }

    /**
     * True only for a non-null string that still has characters after trim, so null, "" and "   "
     * all give false.
     */
    public static boolean isNotNull(String s) {
        return (   s != null   &&   s.trim().length() > 0);
    }

    /**
     * Date helpers for parsing, formatting and comparing dates; weekday and month names come out
     * in Spanish abbreviations.
     */
    public static class Fechas {

        /**
         * The month argument is passed straight to Calendar.set, so it is read as zero-based (0 is
         * January).
         */
        public static int getAge(int DOByear, int DOBmonth, int DOBday) {

            //Create two instances of type Calendar.
            Calendar nowCalendar = Calendar.getInstance();
            // Multiplying the month by 32 makes month*32+day a single key that orders month before
            // day, since a day never exceeds 31; for example, month 5 day 10 gives 170, and today
            // at month 5 day 9 gives 169, so the age is one less.
            Calendar dob = Calendar.getInstance();

            //Set the date of birth in the other instance.
            dob.set(DOByear, DOBmonth, DOBday);

            //Subtract one year from the age if the current month and day are before the birthday's month and day.

            int age = nowCalendar.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            // The age drops by one when today's month and day are still before the birthday's.
            if (nowCalendar.get(Calendar.MONTH) * 32 + nowCalendar.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.MONTH) * 32 + dob.get(Calendar.DAY_OF_MONTH)) {
                age--;
            }

            return age;
        }

        /**
         * Builds a string such as a Monday the 5th of January showing as LUN 05 ENE followed by
         * the four-digit year.
         */
        public static String fechaAPalabras(Calendar fecha) {
            String fechaSalida = "";
            // diaSemanaLetras numbers the week from Monday (1) to Sunday (7)
            int diaSemana = fecha.get(Calendar.DAY_OF_WEEK) - 1;
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting one gives Sunday as 0,
            // which is remapped to 7.
            fechaSalida += diaSemanaLetras(diaSemana == 0 ? 7 : diaSemana) + " ";
            fechaSalida += String.valueOf(fecha.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + String.valueOf(fecha.get(Calendar.DAY_OF_MONTH)) : String.valueOf(fecha.get(Calendar.DAY_OF_MONTH))) + " ";
            // Calendar months are zero-based while MesALetras expects 1 to 12, hence the +1.
            fechaSalida += MesALetras(fecha.get(Calendar.MONTH) + 1) + " ";
            fechaSalida += fecha.get(Calendar.YEAR);
            return fechaSalida;
        }

        /**
         * Prefixes today's date to an "HH:mm" string and parses the whole thing, so "10:30" gives
         * a Calendar for today at 10:30; if parsing fails, the Calendar still holds the current
         * moment rather than null.
         */
        public static Calendar getHourFromString (String strDate){//10:30
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Calendar hour = Calendar.getInstance();
            try {
                Date p = dateFormat.parse( Fechas.dateToStringCuatroDigitosAnio(new Date()) + " " + strDate );
                hour.setTime(p);
                return hour;
            }catch(Exception e) {
                //Manejo de excepción
                System.out.println(e);
            }
            return hour;
        }

        /**
         * Formats in 24-hour "HH:mm"; a null date makes format throw, which is caught, so null is
         * returned.
         */
        public static String getHourFromDate (Date date) {//10:30
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            String hour;
            try {
                hour = dateFormat.format(date);
                return hour;
            }catch(Exception e) {
                System.out.println(e);
            }
            return null;
        }

        public static String getHourhhmmssFromDate (Date date) {//10:30:00
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            String hour;
            try {
                hour = dateFormat.format(date);
                return hour;
            }catch(Exception e) {
                System.out.println(e);
            }
            return null;
        }

        /**
         * The pattern is chosen by separator, with "/" checked before "-"; text that does not
         * parse is printed and null is returned.
         */
        public static Date stringToDateCuatroDigitosAnio(String fecha) {
            SimpleDateFormat formatoFecha = null;
            if (fecha.contains("/")) {
                formatoFecha = new SimpleDateFormat("dd/MM/yyyy");
            } else if (fecha.contains("-")) {
                formatoFecha = new SimpleDateFormat("dd-MM-yyyy");
            }
            Date fechaDate = null;
            try {
                fechaDate = formatoFecha.parse(fecha);
            } catch (ParseException ex) {
                System.out.println(ex);
            }
            return fechaDate;
        }

        /**
         * Inverse of stringToDateCuatroDigitosAnio for the slash form; getHourFromString relies on
         * its "dd/MM/yyyy" output.
         */
        public static String dateToStringCuatroDigitosAnio (Date date){
            SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
            String fechaStr;
            try {
                fechaStr = formato.format(date);
                return fechaStr;
            }catch(Exception e) {
                System.out.println(e);
            }
            return null;
        }

        /**
         * With a "yy" pattern, SimpleDateFormat places the two-digit year within the 80 years
         * before and 20 years after the moment the format was created.
         */
        public static Date stringToDateDosDigitosAnio(String s){
            SimpleDateFormat formatoFecha = null;
            if(s.contains("/")){
                formatoFecha = new SimpleDateFormat("dd/MM/yy");
            }else if(s.contains("-")){
                formatoFecha = new SimpleDateFormat("dd-MM-yy");
            }
            Date fechaDate = null;
            try {
                fechaDate = formatoFecha.parse(s);
            } catch (ParseException ex) {
                System.out.println(ex);
            }
            return fechaDate;
        }

        public static String dateToStringDosDigitosAnio (Date date){
            SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yy");
            String fechaStr;
            try {
                fechaStr = formato.format(date);
                return fechaStr;
            }catch(Exception e) {
                System.out.println(e);
            }
            return null;
        }

        /**
         * A null argument formats the current time instead, so now(null) gives the present moment
         * as "dd/MM/yyyy HH:mm:ss".
         */
        public static String now(Date date){
            SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String fechaStr = null;
            try {
                fechaStr = formato.format(date == null ? new Date() : date);
                return fechaStr;
            }catch(Exception e) {
                System.out.println(e);
            }
            return null;
        }

        /**
         * Same as now but with a two-digit year.
         */
        public static String nowddmmyy(Date date){
            SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
            String fechaStr = null;
            try {
                fechaStr = formato.format(date == null ? new Date() : date);
                return fechaStr;
            }catch(Exception e) {
                System.out.println(e);
            }
            return null;
        }

        /**
         * Catches any exception, so both unparseable and null input give null.
         */
        public static Date StringToDateFechaYHora (String fecha){
            SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date fechaDate = null;
            try {
                fechaDate = formatoFecha.parse(fecha);
            } catch (Exception e) {
                System.out.println(e);
            }
            return fechaDate;
        }

        public static Date StringToDateFechaYHorayy(String fecha){
            SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
            Date fechaDate = null;
            try {
                fechaDate = formatoFecha.parse(fecha);
            } catch (Exception e) {
                System.out.println(e);
            }
            return fechaDate;
        }

        /**
         * Formatting to "dd/MM/yyyy" and parsing back drops the time of day, giving midnight of
         * that day in the default time zone; the Calendar then clears HOUR, MINUTE and SECOND on
         * that value.
         */
        public static Date todayWithoutHours (Date date){
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

            try {
                //date without time, current date if none is given
                Date today = formatter.parse(formatter.format( date == null? new Date() :  date));
                Calendar cal = Calendar.getInstance();
                cal.setTime(today);
                cal.set(Calendar.HOUR,0);
                cal.set(Calendar.MINUTE,0);
                cal.set(Calendar.SECOND,0);
                return cal.getTime();
            } catch ( ParseException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The pattern has no slashes or colons so it can sit in file names, and its year-first
         * order makes names sort by time as text.
         */
        public static String todayWithHoursStringForFiles (Date date){
            SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String fechaStr = null;
            try {
                fechaStr = formato.format(date);
                return fechaStr;
            }catch(Exception e) {
                System.out.println(e);
            }
            return null;
        }

        /**
         * Calendar.add carries into the date, so adding 2 hours to 23:00 gives 01:00 of the next
         * day, and a negative count subtracts.
         */
        public static Date sumarRestarHorasFecha(Date fecha, int horas){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(fecha); // Configuramos la fecha que se recibe
            calendar.add(Calendar.HOUR, horas);  // numero de horas a añadir, o restar en caso de horas<0
            return calendar.getTime(); // Devuelve el objeto Date con las nuevas horas añadidas
        }

        /**
         * Returns the raw Calendar constant (Sunday=1 through Saturday=7), not the Monday-first
         * numbering used by diaSemanaLetras.
         */
        public static int getDiaDeLaSemana(Date date){
            GregorianCalendar gCal = new GregorianCalendar();
            gCal.setTime(date);
            return gCal.get(GregorianCalendar.DAY_OF_WEEK);
        }

        /**
         * WEEK_OF_MONTH depends on the default locale's first day of week and minimal days in the
         * first week.
         */
        public static int getSemanaDelMes(Date date){
            GregorianCalendar gCal = new GregorianCalendar();
            gCal.setTime(date);
            return gCal.get(GregorianCalendar.WEEK_OF_MONTH);
        }

        /**
         * Takes year and month from fechaAV and day of month from fechaEV; the time of day stays
         * that of the current moment because the Calendar starts from now. A lenient Calendar
         * rolls over days past the month end, so day 31 in a 30-day month becomes the 1st of the
         * next month. Any exception, such as a null date, gives null.
         */
        public static Calendar ponerAnioMesActual(Date fechaEV, Date fechaAV) {
            try {
                Calendar calFechaAV = Calendar.getInstance();
                calFechaAV.setTime(fechaAV);

                Calendar calFechaEV = Calendar.getInstance();
                calFechaEV.setTime(fechaEV);

                Calendar fechaNueva = Calendar.getInstance();
                fechaNueva.set( calFechaAV.get(Calendar.YEAR), calFechaAV.get(Calendar.MONTH), calFechaEV.get(Calendar.DAY_OF_MONTH));

                return fechaNueva;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Counts whole months between two dates, never below zero.
         */
        public static int calculaMeses(Date firstDate, Date endDate) {
            Calendar first = Calendar.getInstance();
            first.setTime(firstDate);

            Calendar last = Calendar.getInstance();
            last.setTime(endDate);

            // Encoding each date as year*12+month turns the month difference into a plain
            // subtraction.
            int f = (first.get(Calendar.YEAR) * 12) + first.get(Calendar.MONTH);
            int l = (last.get(Calendar.YEAR) * 12) + last.get(Calendar.MONTH);

            //Primero calculamos la diferencia
            int diff = l - f;

            //Ajustamos para saber en qué caso quitar un mes
            Date fechaAV = ponerAnioMesActual(firstDate, endDate).getTime();
            // Both sides are cut to the day with formatearDate so the comparison ignores time of
            // day.
            Date fechaEFormateada = Fechas.formatearDate(endDate, "dd/MM/yyyy");
            Date fechaAFormateado = Fechas.formatearDate(fechaAV, "dd/MM/yyyy");

            int r = fechaEFormateada.compareTo(fechaAFormateado);

            // If the end date falls before the start's day moved into the end's month, the last
            // month is not complete: a start on day 15 of month 0 and an end on day 10 of month 2
            // of the same year give 2, which drops to 1.
            if (r < 0) {
                diff--;
            }

            if (diff < 0) {
                diff = 0;
            }
            return diff;
        }

        /**
         * Round-trips the date through the pattern so any field the pattern omits is reset; with
         * "dd/MM/yyyy" only the day remains. Any failure is swallowed and yields null.
         */
        public static Date formatearDate(Date fecha, String formato) {
            SimpleDateFormat sdf = new SimpleDateFormat(formato);
            Date result = null;
            try {
                String s = sdf.format(fecha);
                result = sdf.parse(s);
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Counts full years from fechaAV to fechaEV with the same month*32+day key as getAge: the
         * year difference drops by one when fechaAV's month and day come later in the year than
         * fechaEV's.
         */
        public static int calcularAnios(Date fechaAV, Date fechaEV) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(fechaAV);

            Calendar cal2  = Calendar.getInstance();
            cal2.setTime(fechaEV);

            //Calculo de la diferencia de años
            int diferencia = cal2.get(cal2.YEAR) - cal.get(cal.YEAR) ;

            //Calculo del mes y dia
            int calDay = cal.get(cal.MONTH) * 32 + cal.get(cal.DAY_OF_MONTH);
            int cal2Day = cal2.get(cal2.MONTH) * 32 + cal2.get(cal2.DAY_OF_MONTH);

            //Quitar el año si no se cumplio
            if(calDay > cal2Day){
                --diferencia;
            }

            return diferencia;
        }

        /**
         * Expects "dd/MM/yyyy" text; the parts are reordered to "MM/dd/yyyy" because the
         * Date(String) constructor reads the month first. The input needs at least three
         * slash-separated parts.
         */
        public static String obtenerDiaSemanaByFechaStr(String fechaStr){
            String dia="";

            Calendar fecha = Calendar.getInstance();
            String[] arrayFecha=fechaStr.split("/");

            fechaStr = arrayFecha[1]+"/"+arrayFecha[0]+"/"+arrayFecha[2];

            Date dateString = new Date(fechaStr);
            fecha.setTime(dateString);
            switch (fecha.get(Calendar.DAY_OF_WEEK)){
                case Calendar.MONDAY:
                    dia="Lunes";
                    break;
                case Calendar.TUESDAY:
                    dia="Martes";
                    break;
                case Calendar.WEDNESDAY:
                    dia="Miércoles";
                    break;
                case Calendar.THURSDAY:
                    dia="Jueves";
                    break;
                case Calendar.FRIDAY:
                    dia="Viernes";
                    break;
                case Calendar.SATURDAY:
                    dia="Sábado";
                    break;
                case Calendar.SUNDAY:
                    dia="Domingo";
                    break;
            }

            return dia;
        }

        /**
         * Expects a 1-based month; any value outside 1 to 12 gives an empty string.
         */
        public static String MesALetras(int mes) {
            String mess = "";
            switch (mes) {
                case 1:
                    mess = "ENE";
                    break;
                case 2:
                    mess = "FEB";
                    break;
                case 3:
                    mess = "MAR";
                    break;
                case 4:
                    mess = "ABR";
                    break;
                case 5:
                    mess = "MAY";
                    break;
                case 6:
                    mess = "JUN";
                    break;
                case 7:
                    mess = "JUL";
                    break;
                case 8:
                    mess = "AGO";
                    break;
                case 9:
                    mess = "SEP";
                    break;
                case 10:
                    mess = "OCT";
                    break;
                case 11:
                    mess = "NOV";
                    break;
                case 12:
                    mess = "DIC";
                    break;
            }
            return mess;
        }

        /**
         * Monday is 1 and Sunday is 7; any other value gives an empty string.
         */
        public static String diaSemanaLetras(int dia) {
            String diaSemana = "";
            switch (dia) {
                case 1:
                    diaSemana = "LUN";
                    break;
                case 2:
                    diaSemana = "MAR";
                    break;
                case 3:
                    diaSemana = "MIE";
                    break;
                case 4:
                    diaSemana = "JUE";
                    break;
                case 5:
                    diaSemana = "VIE";
                    break;
                case 6:
                    diaSemana = "SAB";
                    break;
                case 7:
                    diaSemana = "DOM";
                    break;
            }
            return diaSemana;
        }
    }

    /**
     * Unlike the other helpers, this is an instance method. Hyphens are removed and a single one
     * is reinserted before the last character, so "123456785" and "12345678-5" both give
     * "12345678-5"; dots are kept. Strings of two or fewer characters are returned untouched, and
     * this length is checked before hyphens are removed.
     */
    public String FormatearRUT (String rut){
        if(rut.length() > 2){
            String rutFormateado = "";
            rut=rut.replace("-","");
            rutFormateado = "-" + rut.substring(rut.length() - 1);
            for (int i = rut.length() - 2; i >= 0; i--) {
                rutFormateado = rut.substring(i, i+1) + rutFormateado ;
            }
            return rutFormateado;
        }
        return rut;

    }

    public static class Email {
        public static boolean validarEmail(String email) {

            int longitudEmail = 0;
            boolean valida = true;

            String patronEmail = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";

            if (!email.matches(patronEmail)) {
                return false;
            }

            longitudEmail = email.length();

            if (longitudEmail > 0) {
                valida = true;
            } else {
                valida = false;
            }
            return valida;
        }
    }

    /**
     * Accepts only the form digits, hyphen, check digit: the hyphen must be present and not last,
     * dots are rejected, and after spaces and hyphens are stripped every character must be a digit
     * except the last, which may be k or K. The verdict then comes from checkDV on the stripped
     * string.
     */
    public static boolean validateRut(String rut) {

        String RutLimpio = "";
        String corporDigitos = "";
        int length;

        // limpiar string
        for(int p=0; p<rut.length(); p++){
            if(rut.charAt(p)==' ' || rut.charAt(p)=='.' || rut.charAt(p)=='-'){
            }else{
                RutLimpio += rut.charAt(p);
            }
        }

        length = RutLimpio.length();

        // At least one body digit and a check digit are needed.
        if (length <2) {return false;}

        if(rut.indexOf("-") != -1 ) {
            if(rut.indexOf("-") == rut.length()-1){
                return false;
            }
        }else {
            return false;
        }

        // Dots are stripped into RutLimpio but still rejected in the raw input.
        if(rut.indexOf(".") != -1 ){
            return false;
        }

        // validar que todos sean digitos
        for(int p=0; p<length; p++){
            if(RutLimpio.charAt(p)=='0' || RutLimpio.charAt(p)=='1' || RutLimpio.charAt(p)=='2' || RutLimpio.charAt(p)=='3' || RutLimpio.charAt(p)=='4' || RutLimpio.charAt(p)=='5'|| RutLimpio.charAt(p)=='6'|| RutLimpio.charAt(p)=='7'|| RutLimpio.charAt(p)=='8'|| RutLimpio.charAt(p)=='9'|| (p==length-1 && (RutLimpio.charAt(p)=='k'|| RutLimpio.charAt(p)=='K'))){
            }else{
                return false;
            }
        }

        String rutAlReves="";

        for (int i=length-1;i>=0;i--){
            rutAlReves=rutAlReves + RutLimpio.charAt(i);
        }

        corporDigitos= corporDigitos + rutAlReves.charAt(0);
        corporDigitos=corporDigitos+"-";
        int count=0;
        for(int i=1; i<length;i++){
            if(count==3){
                corporDigitos =corporDigitos+ ".";
                corporDigitos = corporDigitos + rutAlReves.charAt(i);
                count=1;
            }else{
                corporDigitos =corporDigitos+ rutAlReves.charAt(i);
                count=count+1;
            }
        }

        String rutFinal="";
        for (int i= corporDigitos.length()-1;i>=0;i--){
            rutFinal=rutFinal+corporDigitos.charAt(i);
        }

        // Only the check-digit test decides the result once the format checks have passed.
        if (checkDV(RutLimpio)) {
            return true;
        }
        return false;
    }

    /**
     *
     * Validaciones internas al método
     *
     */
    private static boolean checkDV(String crut) {

        int largo = crut.length();
        if(largo < 2){
            return false;
        }
        String rut;
        if(largo > 2) {
            rut = crut.substring(0,largo - 1);
        } else {
            rut = "" + crut.charAt(0);
        }

        String dv = "" + crut.charAt(largo - 1);
        /// validad dv por 0-9 y k
        checkCDV( dv );

        if ( rut == null || dv == null )
            return false;

        int suma = 0;
        int mul = 2;
        int digito;
        // Weights run 2,3,4,5,6,7 from the rightmost body digit and then repeat from 2.
        for (int i = (rut.length() - 1); i >= 0; i--) {
            digito = Integer.parseInt("" + rut.charAt(i));
            suma = suma + digito * mul;
            if (mul == 7) {
                mul = 2;
            } else {
                mul++;
            }
        }
        // A remainder of 1 maps to "k", 0 maps to "0", and otherwise the digit is 11 minus the
        // remainder; for "1-9", stripped to "19", the sum is 1*2=2, the remainder is 2, and the
        // digit is 9, which matches.
        int res = suma % 11;
        String dvStr = "";
        if (res == 1) {
            dvStr = "k";
        } else if (res == 0) {
            dvStr = "0";
        } else {
            int dvInt= 11 - res;
            dvStr = "" + dvInt;
        }

        // Lowercasing lets an uppercase K match the computed "k".
        String dvStr2 = dv.toLowerCase();
        if ( !dvStr.equals(dvStr2)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only for a single character 0 to 9, k or K.
     */
    private static boolean checkCDV( String dvr ) {

        String dv = "" + dvr;

        if ( dv.equals("0") || dv.equals("1") || dv.equals("2") || dv.equals("3") || dv.equals("4") || dv.equals("5") || dv.equals("6") || dv.equals("7") || dv.equals("8") || dv.equals("9") || dv.equals("k") || dv.equals("K")) {
            return true;
        } else {
            return false;
        }
    }
}
