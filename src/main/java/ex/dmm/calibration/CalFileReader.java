/*
 * Loads calibration constants from a CSV file into the global CalConstantArray. readFile first has
 * parseCsvHeader find the line beginning with "Function," and map each column name to its index in
 * the static csv_index. It then initializes the constant array and streams the file again, keeping
 * only lines whose Function column holds one of the known labels. Each kept line is converted by
 * parseAsCalConstant, which uses the string-to-enum helpers, and stored. The header line itself is
 * dropped because "Function" is not in calFunctions, and any parse failure escapes as an
 * UncheckedIOException.
 */
package ex.dmm.calibration;

import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.*;

public class CalFileReader {

    /**
     * Column name to position. It is written by readFile before any line is parsed, and
     * parseAsCalConstant reads it.
     */
    private static Map<String, Integer> csv_index;

    /**
     * Labels accepted in the Function column; lines with any other value there, including the
     * header, are skipped.
     */
    static Set<String> calFunctions = new HashSet<>(Arrays.asList("Information", "AC Filter",
                                                   "DC Voltage", "DC Current",
                                                   "AC Voltage", "AC Current",
                                                   "4 Wire Resistance", "2 Wire Resistance"));


    public static CalConstantArray readFile(File calfile) throws IOException, ParseException, Exception
    {
        // The file is opened twice, here for the data lines and again in parseCsvHeader for the
        // header.
        try(Stream<String> stream = Files.lines(Paths.get(calfile.toURI()))) {

            csv_index = parseCsvHeader(calfile); //this sets up index map for CSV columns
            // init is called before getAllConstants on every read, and the returned array is
            // filled in place.
            CalConstantArray.init();
            CalConstantArray calConstants = CalConstantArray.getAllConstants();

            // A line with too few comma-separated fields makes getCsvElement throw
            // ArrayIndexOutOfBoundsException inside this filter, outside parseAsCalConstant's
            // wrapping.
            stream.filter((line) -> calFunctions.contains(getCsvElement(line, csv_index.get("Function"))))
                  .map((line) -> parseAsCalConstant(line))
                  .forEach((constant) -> calConstants.set(constant));

            return calConstants;

        }
    }


    //Parses the header of the calibration CSV file to create a map used to index values within the rest of the file.
    //Indices are parsed string -> int, and can easily be updated if indexing order needs to change
    private static Map<String, Integer> parseCsvHeader(File csv) throws ParseException, IOException
    {
        Map<String, Integer> indices = new HashMap<>();

        // Only the first line that starts exactly with "Function," counts, so it must be
        // case-sensitive with no leading spaces; with none, ParseException is thrown at offset 0.
        try(Stream<String> header = Files.lines(Paths.get(csv.toURI())))
        {
            //read all the csv "column headers" to index by name
            String[] csvHeader = header.filter(line -> line.startsWith("Function,"))
                .findFirst()
                .orElseThrow(() -> new ParseException("No CSV header found",0))
                .split(",");

            //map values for easy indexing
            for(int i=0; i<csvHeader.length; ++i)
                indices.put(csvHeader[i].trim(), i);
        }

        return indices;
    }


    private static String getCsvElement(String csv, int index)
    {
        // String.split drops trailing empty fields, so "a,b,," yields two elements and index 2
        // throws; quoted commas are not handled.
        return csv.split(",")[index].trim();
    }


    private static CalConstant parseAsCalConstant(String line)
    {

        // Any exception becomes an UncheckedIOException so it can leave the stream lambda. This
        // covers unknown labels, bad numbers, bad dates and a missing column, which unboxes a null
        // index.
        try //any failure is wrapped in an unchecked exception so it can pass out of the stream
        {

            VTEXDmmCalibrationFunctionEnum func = functionFromString(getCsvElement(line, csv_index.get("Function")));
            VTEXDmmCalibrationFunctionOptionEnum opt = functionOptionFromString(getCsvElement(line, csv_index.get("Option")));
            VTEXDmmCalibrationItemEnum item = itemFromString(getCsvElement(line, csv_index.get("Item")));

            // Information rows with date or temperature items return early with range 0.0; any
            // other Information item falls through to the range and value parsing below.
            if(func.equals(VTEXDmmCalibrationFunctionInfo))
            {
                if(item.equals(VTEXDmmCalibrationItemDate) || item.equals(VTEXDmmCalibrationItemDueDate))
                {
                    Calendar cal = Calendar.getInstance();
                    // The "yyyy-M-d" pattern accepts one- or two-digit month and day fields.
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d");
                    cal.setTime( f.parse( getCsvElement(line, csv_index.get("Value")) ) );
                    return new CalConstant(func, opt, item, 0.0, cal, 0.0, 0.0);
                }
                else if(item.equals(VTEXDmmCalibrationItemInternalTemp) || item.equals(VTEXDmmCalibrationItemExternalTemp))
                {
                    float temp = Float.parseFloat( getCsvElement(line, csv_index.get("Value")) );
                    // Temperatures are passed with negative and positive infinity as the last two
                    // arguments, whereas dates get 0.0 and 0.0.
                    return new CalConstant(func, opt, item, 0.0, temp, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
                }
            }

            double range = 0.0;
            if(func.equals(VTEXDmmCalibrationFunctionACFilter)) //AC filter ranges are plain numbers rather than range names
                range = Double.parseDouble( getCsvElement(line, csv_index.get("Range")) );
            else
                range = rangeFromString(getCsvElement(line, csv_index.get("Range"))).doubleValue();
            // The Value column is parsed as float for every non-early-return row, and a
            // non-numeric value raises NumberFormatException.
            float calValue = Float.parseFloat( getCsvElement(line, csv_index.get("Value")) );

            return new CalConstant(func, opt, item, range, calValue, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }
        catch(Exception e)
        { throw new UncheckedIOException("Failed to parse cal file", new IOException()); }
    }



    private static VTEXDmmCalibrationFunctionEnum functionFromString(String function)
    {
        // Labels must match exactly and case-sensitively after trimming; anything else throws
        // IllegalArgumentException.
        switch(function)
        {
            case "Information":         return VTEXDmmCalibrationFunctionInfo;
            case "AC Filter":           return VTEXDmmCalibrationFunctionACFilter;
            case "DC Voltage":          return VTEXDmmCalibrationFunctionDCVolts;
            case "DC Current":          return VTEXDmmCalibrationFunctionDCCurrent;
            case "AC Voltage":          return VTEXDmmCalibrationFunctionACVolts;
            case "AC Current":          return VTEXDmmCalibrationFunctionACCurrent;
            case "4 Wire Resistance":   return VTEXDmmCalibrationFunction4WireRes;
            case "2 Wire Resistance":   return VTEXDmmCalibrationFunction2WireRes;

            default:
                throw new IllegalArgumentException(String.format("Unknown Calibration Function: %s", function));
        }
    }


    /**
     * Public, unlike the other converters, and throws for any label not listed.
     */
    public static VTEXDmmCalibrationItemEnum itemFromString(String item)
    {
        switch(item)
        {
            case "No Item":                 return VTEXDmmCalibrationItemNoItem;
            case "Offset":                  return VTEXDmmCalibrationItemOffset;
            case "Gain":                    return VTEXDmmCalibrationItemGain;
            case "K1":                      return VTEXDmmCalibrationItemK1;
            case "K2":                      return VTEXDmmCalibrationItemK2;
            case "K4":                      return VTEXDmmCalibrationItemK4;
            case "ISRC":                    return VTEXDmmCalibrationItemISRC;
            case "R10M":                    return VTEXDmmCalibrationItemR10M;
            case "Date":                    return VTEXDmmCalibrationItemDate;
            case "Due Date":                return VTEXDmmCalibrationItemDueDate;
            case "Internal Temperature":    return VTEXDmmCalibrationItemInternalTemp;
            case "External Temperature":    return VTEXDmmCalibrationItemExternalTemp;
            case "Positive Gain":           return VTEXDmmCalibrationItemPositiveGain;
            case "Negative Gain":           return VTEXDmmCalibrationItemNegativeGain;
            case "DAC Compensation":        return VTEXDmmCalibrationItemDACCompensation;

            default:
                throw new IllegalArgumentException(String.format("Unknown Calibration Item: %s", item));
        }
    }


    private static VTEXDmmCalibrationFunctionOptionEnum functionOptionFromString(String functionOption)
    {
        switch(functionOption)
        {
            case "No Option":           return VTEXDmmCalibrationFunctionOptionNone;
            case "Fast Filter":         return VTEXDmmCalibrationFunctionOptionFastFilter;
            case "Medium Filter":       return VTEXDmmCalibrationFunctionOptionMediumFilter;
            case "Slow Filter":         return VTEXDmmCalibrationFunctionOptionSlowFilter;
            case "High Test Current":   return VTEXDmmCalibrationFunctionOptionHighTestCurrent;
            case "Low Test Current":    return VTEXDmmCalibrationFunctionOptionLowTestCurrent;
            case "External Probe":      return VTEXDmmCalibrationFunctionOptionExternalProbe;
            case "No Probe":            return VTEXDmmCalibrationFunctionOptionNoProbe;

            default:
                throw new IllegalArgumentException(String.format("Unknown Calibration Function Option: %s", functionOption));
        }
    }


    private static VTEXDmmRangeEnum rangeFromString(String name)
    {
        // Ohm range names get an "s" appended, so "1 kOhm" becomes "1 kOhms" before comparison.
        if(name.contains("Ohm"))
            name += "s";

        //Find a matching range enum ignoring whitespace and case
        for(VTEXDmmRangeEnum e : VTEXDmmRangeEnum.values())
            if(e.toString().replace(" ","").equalsIgnoreCase(name.replace(" ","")))
                return e;

        throw new IllegalArgumentException(String.format("Unknown Range Value: %s", name));
    }
}
