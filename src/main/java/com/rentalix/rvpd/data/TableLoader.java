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

    // Copies into output every row of one whose first two fields, joined, equal an entry of two.
    // Stops as soon as as many rows as entries in two have been found.
    public static void matchEntries(String[][] one, ArrayList<String> two, ArrayList<String[]> output){
        output.clear();
        if (two.size()==0) return;
        int objective_n = two.size();
        int current_n = 0;
        for (String[] one_el: one){
            for (String two_el: two){
                // Prefilter only; the exact comparison below decides. Each row of one needs at
                // least two fields.
                if (two_el.startsWith(one_el[0]) && two_el.endsWith(one_el[1]))
                    if (two_el.compareTo(one_el[0] + one_el[1])==0){
                        String[] newEntry = new String[one_el.length];
                        int count = 0;
                        for (String one_piece: one_el){
                            newEntry[count] = one_piece;
                            count++;}
                        output.add(newEntry);
                        current_n++;
                        // Duplicate entries in two each count: with two = ["ab","ab"], a row
                        // "a","b" is added twice and both count toward the objective.
                        if (current_n == objective_n) return;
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
        String[] tableString = AssetTextLoader.readAssetText(context,fileName).split("\\@",-1);
        String[][] result = new String[tableString.length][];
        int count = 0;
        int objectiveCount = tableString.length;
        while (count<objectiveCount){
            result[count] = tableString[count].split("\\|",-1);
            count++;
        }
        return result;
    }

}
