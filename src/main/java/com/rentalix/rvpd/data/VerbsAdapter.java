/*
 * Supplies the verb list rows from one of three sources: the Russian table, the foreign table, or,
 * in favorites mode, only the rows whose keys are favorites. reload loads the needed table through
 * TableLoader, picks the column indexes for the mode and language, and fills favoriteRows. It
 * leaves updates suspended, so the list stays empty until resumeUpdates is called. While updates
 * are suspended, the count is 0, cells read as empty and change notices are dropped. The favorite
 * icon toggles keys in memory, saveFavorites writes them out, and findPosition drives the search
 * highlight through searchPrefix.
 */
package com.rentalix.rvpd.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalix.rvpd.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class VerbsAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * A row whose id cannot be parsed gets id -1 from getItemId, so its favorite key starts with
     * this value and FavoritesStore never stores it.
     */
    public static final String UNKNOWN_ID = "-1";
    private final int hintBackground;
    private final int searchBackground;
    private final int favoriteBackground;
    private final Context context;

    private final LayoutInflater inflater;

    /**
     * Indexes into each row array. Column 0 is the id and 1 the header text in both modes; 3 is
     * the aspect in Russian mode and 4 the other meanings in foreign mode. columnA is set only in
     * foreign mode and columnC only in Russian mode.
     */
    private int columnA, columnB, columnC;

    private ArrayList<String> favoriteKeys;
    /**
     * Null until the first reload, so reload must run before the list asks for counts or cells.
     */
    private Boolean favoritesMode;
    private boolean updatesSuspended;

    private String[][] russianVerbs;
    private String[][] foreignVerbs;

    private String searchPrefix = "";
    private ArrayList<String[]> favoriteRows;

    /**
     * Language that foreignVerbs was loaded for; -1 makes the first reload load the table.
     */
    private int loadedLanguage;

    public VerbsAdapter(Context contextIn) {

        context = contextIn;
        updatesSuspended = false;
        searchPrefix = "";

        loadedLanguage = -1;

        hintBackground = context.getResources().getColor(R.color.search_row_hint_back);
        searchBackground = context.getResources().getColor(R.color.search_back);
        favoriteBackground = context.getResources().getColor(R.color.search_favorite_back);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        favoriteRows = new ArrayList<String[]>();
    }

    private String getAspect(int position) {
        return position < 0 ? "" : getCell(position, 3);
    }

    /**
     * Returns "" while updates are suspended, and in favorites mode when no favorite rows exist.
     * In the table modes, any bad index is logged and read as "".
     */
    private String getCell(int row, int column) {
        if (updatesSuspended) return "";

        if (favoritesMode)
            return favoriteRows.size() == 0 ? "" : favoriteRows.get(row)[column];
        else
            try {
                return LanguageSettings.russian ? russianVerbs[row][column] : foreignVerbs[row][column];
            } catch (Exception ex) {
                AppLog.error("VerbsDataAdapter", "Failed", ex);
                return "";
            }
    }

    private String getOtherMeanings(int position) {
        return position < 0 ? "" : getCell(position, 4);
    }

    /**
     * The key is the row id followed by its header text; for example, id 42 and header "go" give
     * "42go".
     */
    public String getFavoriteKey(int position) {
        return updatesSuspended ? "" :
                String.format("%s%s", Long.toString(getItemId(position)), getHeaderText(position));
    }

    public String getHeaderText(int position) {
        return position < 0 ? "" : getCell(position, 1);
    }

    public void saveFavorites() {
        if (favoriteKeys != null)
            FavoritesStore.saveFavorites(favoriteKeys);
    }

    /**
     * A header that starts with a non-empty search prefix gets the highlight drawable and the hint
     * colour; otherwise the row colour shows whether it is a favorite. Foreign rows draw the
     * header behind the meaning view, and Russian rows draw it behind the infinitive header.
     */
    private void updateHeaderBackground(String headerText, VerbRowHolder holder, View view,
                                        boolean isFavorite) {

        try {
            int bgResourceId;
            int bgColor;

            if (searchPrefix.length() > 0 && headerText.startsWith(searchPrefix)) {// Search hint mode
                bgResourceId = R.drawable.header_highlighted;
                bgColor = hintBackground;
            } else {
                bgResourceId = R.drawable.header;
                bgColor = isFavorite ? favoriteBackground : searchBackground;
            }

            view.setBackgroundColor(bgColor);

            if (!LanguageSettings.russian)
                holder.meaning.setBackgroundResource(bgResourceId);
            else
                holder.infinitiveHeader.setBackgroundResource(bgResourceId);

        }// On failure the row keeps its current background.
        catch (Exception ignored) {
        }
    }

    /**
     * The meaning is hidden when it equals the previous row's, so rows sharing one meaning show it
     * once; row 0 always shows it.
     */
    private void bindForeignRow(int position, VerbRowHolder holder, String prevHeader, String header) {

        holder.meaning.setText(header);
        holder.meaning.setVisibility(header.compareTo(prevHeader) == 0 && position != 0 ?
                View.GONE : View.VISIBLE);

        holder.infinitiveA.setText(getCell(position, columnA));
        holder.infinitiveB.setText(getCell(position, columnB));

        holder.otherMeanings.setText(getOtherMeanings(position));
        // The other meanings view takes no space when its cell is empty.
        holder.otherMeanings.setVisibility(holder.otherMeanings.getText().length() != 0 ? View.VISIBLE : View.GONE);
    }

    private void bindRussianRow(int position, VerbRowHolder holder, String header) {

        holder.infinitiveA.setText(header);
        holder.meaning.setText(getCell(position, columnC));

        // Aspect "i" puts the imperfective label first and the perfective label second; any other
        // value, empty included, swaps them.
        if (getAspect(position).compareTo("i") == 0) {
            holder.aspectA.setText(R.string.imperfective_short);
            holder.aspectB.setText(R.string.perfective_short);
        } else {
            holder.aspectA.setText(R.string.perfective_short);
            holder.aspectB.setText(R.string.imperfective_short);
        }

        holder.infinitiveB.setText(getCell(position, columnB));
    }

    public void suspendUpdates() {
        updatesSuspended = true;
    }

    /**
     * Clears the suspension and refreshes the list; this is the call that makes the rows loaded by
     * reload appear.
     */
    public void resumeUpdates() {
        updatesSuspended = false;

        notifyDataSetChanged();
    }

    /**
     * Replaces the in-memory keys with the stored ones, so any toggles not yet passed to
     * saveFavorites are lost.
     */
    public void reloadFavorites() {

        if (favoriteKeys != null)
            favoriteKeys.clear();

        favoriteKeys = FavoritesStore.loadFavorites();

        notifyDataSetChanged();
    }

    /**
     * Returns the first shown index whose header starts with the prefix, or -1 when nothing
     * matches or the prefix is blank. In favorites mode it returns -2 when the prefix matches only
     * in the full table, and it also clears the highlight prefix. For example, if the favorites
     * hold only "go" and the prefix is "ru", the shown list has no match but the full table has
     * "run", so the result is -2.
     */
    public synchronized int findPosition(String prefix) {

        int position = -1;

        if (prefix.length() > 0 && prefix.trim().length() > 0) {

            int length = getCount();
            // Search the shown list first; in favorites mode fall back to the full list
            // and report -2 if the prefix is only found there.

            boolean foundInFavorites = false;

            for (int i = 0; i < length; i++)
                if (getHeaderText(i).startsWith(prefix)) {
                    position = i;
                    break;
                }

            // favoritesMode is switched off only for the second scan, so getCount and
            // getHeaderText read the full table; it is restored afterwards.
            if (favoritesMode && position == -1) {
                favoritesMode = false;

                length = getCount();

                for (int i = 0; i < length; i++) {
                    if (getHeaderText(i).startsWith(prefix)) {
                        position = -2;
                        foundInFavorites = true;
                        break;
                    }
                }

                favoritesMode = true;

                if (foundInFavorites) prefix = "";
            }
        }

        setSearchPrefix(prefix);

        return position;
    }

    /**
     * Leaves updates suspended, so the caller must call resumeUpdates for the rows to show. In
     * Russian mode the Russian table is loaded once and reused, and the language picks only the
     * translation column; for example, language 1 reads column 5.
     */
    public synchronized void reload(boolean withFavorites) throws IOException {
        updatesSuspended = true;

        if (LanguageSettings.russian) {
            columnB = 2;

            if (LanguageSettings.language == 0)
                columnC = 4;
            else if (LanguageSettings.language == 1)
                columnC = 5;
            else if (LanguageSettings.language == 2)
                columnC = 6;
            else Log.e("VerbsDataAdapter", "FATAL. Language not handled.");

        } else {
            columnA = 2;
            columnB = 3;
        }

        // A language change drops the foreign table so it is loaded again below.
        if (loadedLanguage != LanguageSettings.language) {
            foreignVerbs = null;
            loadedLanguage = LanguageSettings.language;
        }

        if (LanguageSettings.russian) {

            if (russianVerbs == null)
                russianVerbs = TableLoader.loadTable(context);

        } else if (foreignVerbs == null)
            foreignVerbs = TableLoader.loadTable(context);

        favoritesMode = withFavorites;

        // Its change notice is dropped here because updates are still suspended.
        reloadFavorites();
        if (favoritesMode)
            TableLoader.matchEntries(LanguageSettings.russian ? russianVerbs : foreignVerbs,
                    favoriteKeys, favoriteRows);
    }

    /**
     * Notices are dropped while updates are suspended, so the list is not refreshed in the middle
     * of a reload.
     */
    @Override
    public void notifyDataSetChanged() {

        if (!updatesSuspended)
            super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {

        if (!updatesSuspended)
            super.notifyDataSetInvalidated();
    }

    public void setSearchPrefix(String newPrefix) {
        searchPrefix = newPrefix;

        notifyDataSetChanged();
    }

    /**
     * A letter is shown at a row whose header starts with a different character from the previous
     * one, or at the first row, where the previous header is "". For example, "bake" after "ask"
     * shows "B". An empty header leaves the section's visibility as it was.
     */
    private static void setSectionLetter(TextView section, String prevHeader, String currentHeader) {
        if (currentHeader.length() > 0)
            if (prevHeader.length() == 0 || currentHeader.charAt(0) != prevHeader.charAt(0)) {
                section.setText(currentHeader.substring(0, 1).toUpperCase(Locale.getDefault()));
                section.setVisibility(View.VISIBLE);

            } else section.setVisibility(View.GONE);
    }

    @Override
    public void finalize() {

        try {
            russianVerbs = null;
            foreignVerbs = null;

            if (favoriteRows != null) {
                favoriteRows.clear();
                favoriteRows = null;
            }

            if (favoriteKeys != null) {
                favoriteKeys.clear();
                favoriteKeys = null;
            }

            System.gc();
        } catch (Throwable ex) {
            Log.e("VerbsDataAdapter", "Error on finalize. Error: ", ex);
        }
    }

    @Override
    public int getCount() {
        // Returns 0 while updates are suspended. Otherwise it returns the number of favorite rows
        // or the length of the current table, and an unloaded table counts as 0.
        return updatesSuspended ? 0 : favoritesMode ? favoriteRows.size() :
                LanguageSettings.russian ? ((russianVerbs == null) ? 0 : russianVerbs.length) :
                        ((foreignVerbs == null) ? 0 : foreignVerbs.length);
    }

    @Override
    public Object getItem(int position) {

        return updatesSuspended ? "" : favoritesMode ?
                (favoriteRows.size() == 0 ? "" : favoriteRows.get(position)) :
                LanguageSettings.russian ? russianVerbs[position] : foreignVerbs[position];
    }

    @Override
    public long getItemId(int position) {

        // Returns -1 when the id column is missing or is not a number.
        long result = -1;

        try {
            if (favoritesMode)
                result = Long.parseLong(favoriteRows.get(position)[0]);
            else
                result = Long.parseLong(LanguageSettings.russian ?
                        russianVerbs[position][0] : foreignVerbs[position][0]);
        } catch (Exception ignored) {
        }

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        VerbRowHolder holder;

        // A recycled row is reused only if it was built for the current mode; otherwise the other
        // layout is inflated.
        if (convertView != null && ((VerbRowHolder) convertView.getTag())
                .russian == LanguageSettings.russian)
            holder = (VerbRowHolder) convertView.getTag();
        else {
            convertView = inflater.inflate(LanguageSettings.russian ? R.layout.verb_list_row_russian :
                    R.layout.verb_list_row_foreign, parent, false);

            holder = new VerbRowHolder();
            holder.russian = LanguageSettings.russian;

            holder.section = (TextView) convertView.findViewById(R.id.section);
            holder.meaning = (TextView) convertView.findViewById(R.id.meaning);
            holder.infinitiveA = (TextView) convertView.findViewById(R.id.infinitive_a);
            holder.infinitiveB = (TextView) convertView.findViewById(R.id.infinitive_b);

            holder.aspectA = (TextView) convertView.findViewById(R.id.aspect_a);
            holder.aspectB = (TextView) convertView.findViewById(R.id.aspect_b);

            holder.infinitiveHeader = (LinearLayout) convertView.findViewById(R.id.infinitive_a_header);

            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.favorite);

            // The icon is not focusable, so the row itself can still receive list clicks; the
            // icon's own clicks go to this adapter's onClick.
            holder.favoriteIcon.setFocusable(false);
            holder.favoriteIcon.setOnClickListener(this);

            if (!LanguageSettings.russian)
                holder.otherMeanings = (TextView) convertView.findViewById(R.id.other_meanings);

            convertView.setSelected(false);
            convertView.setTag(holder);
        }
        // Rows are not bound while updates are suspended.
        if (updatesSuspended)
            return convertView;

        // The position is kept on the icon so onClick knows which row was tapped.
        holder.favoriteIcon.setTag(position);

        boolean isFavorite = favoriteKeys.contains(getFavoriteKey(position));

        holder.favoriteIcon.setImageResource(isFavorite ? R.drawable.favorite_on : R.drawable.favorite_off);

        updateHeaderBackground(getHeaderText(position), holder, convertView, isFavorite);

        // For row 0 the previous header is read at -1, which gives "".
        setSectionLetter(holder.section, getHeaderText(position - 1), getHeaderText(position));

        if (!LanguageSettings.russian)
            bindForeignRow(position, holder, getHeaderText(position - 1), getHeaderText(position));
        else
            bindRussianRow(position, holder, getHeaderText(position));

        return convertView;
    }

    @Override
    public void onClick(View view) {

        // Toggles the row's key in memory only; saveFavorites writes it out, and favorites mode
        // keeps its current rows until the next reload.
        String thisFavoriteKey = getFavoriteKey((Integer) view.getTag());

        if (!favoriteKeys.contains(thisFavoriteKey)) {
            favoriteKeys.add(thisFavoriteKey);
        } else {
            favoriteKeys.remove(thisFavoriteKey);
        }

        notifyDataSetChanged();
    }
}
