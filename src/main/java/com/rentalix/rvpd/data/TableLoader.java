package com.rentalix.rvpd.data;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

public class TableLoader {

    /**
     * Trailing empty fields are kept, so a key ending in "|" yields a final empty element.
     */
    public static String[] loadFields(Context context, String key) throws IOException{
        return AssetTextLoader.readZipEntry(context,"cdata", key).split("\\|",-1);
    }

    // Copies into output every row of table whose first two fields, joined, equal an entry of
    // keys. Stops as soon as as many rows as entries in keys have been found.
    public static void matchEntries(String[][] table, ArrayList<String> keys, ArrayList<String[]> output){
        output.clear();
        if (keys.size()==0) return;
        int keyCount = keys.size();
        int matchCount = 0;
        for (String[] row: table){
            for (String key: keys){
                // Prefilter only; the exact comparison below decides. Each row of table needs at
                // least two fields.
                if (key.startsWith(row[0]) && key.endsWith(row[1]))
                    if (key.compareTo(row[0] + row[1])==0){
                        String[] newEntry = new String[row.length];
                        int count = 0;
                        for (String field: row){
                            newEntry[count] = field;
                            count++;}
                        output.add(newEntry);
                        matchCount++;
                        // Duplicate entries in keys each count: with keys = ["ab","ab"], a row
                        // "a","b" is added twice and both count toward keyCount.
                        if (matchCount == keyCount) return;
                    }
            }
        }
    }

    // Loads the table for the current language: rows separated by '@', fields by '|'.
    public static String[][] loadTable(Context context) throws IOException{
        String fileName;
        if (LanguageSettings.russian)
            fileName = "lrdata";
        else if (LanguageSettings.language == 0)
            fileName = "ledata";
        else if (LanguageSettings.language == 1)
            fileName = "lsdata";
        else if (LanguageSettings.language == 2)
            fileName = "lfdata";
        else {
            fileName = "";
        }
        // The -1 limit keeps empty rows and fields: text ending in "@" gives a last row holding
        // one empty field.
        String[] rows = AssetTextLoader.readAssetText(context,fileName).split("\\@",-1);
        String[][] result = new String[rows.length][];
        int count = 0;
        int rowCount = rows.length;
        while (count<rowCount){
            result[count] = rows[count].split("\\|",-1);
            count++;
        }
        return result;
    }

}
