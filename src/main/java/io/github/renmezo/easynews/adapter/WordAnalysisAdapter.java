/*
 * Lists dictionary results, one card per word with its source dictionary and headword.
 * buildDefinitionText flattens the word's explanations into a single block of text. Each
 * explanation becomes a marked line with its definition, followed by numbered example lines.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.dictionary.WordEntry;
import io.github.renmezo.easynews.dictionary.Explanation;

import java.util.ArrayList;

public class WordAnalysisAdapter extends RecyclerView.Adapter<WordAnalysisAdapter.WordAnalysisHolder> {
    private Context context;
    private ArrayList<WordEntry> entries = new ArrayList<>();


    public WordAnalysisAdapter(Context context) {
        this.context = context;
    }

    /**
     * Each explanation starts with the two-char marker and a space, then the Japanese definition.
     * The Chinese definition comes directly after it with no separator; the English one is used
     * only if the Chinese is empty. Then a newline. For Japanese "A", Chinese "B", examples
     * ["x","y"] and Chinese examples ["p","q"], the result is the marker, " AB\n 1) x(p)\n 2)
     * y(q)\n". An empty list gives "".
     */
    private String buildDefinitionText(ArrayList<Explanation> explanations) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < explanations.size(); i++) {
            sb.append('\ud83d').append('\udfe2');
            sb.append(' ');
            if (!explanations.get(i).getJapaneseDefinition().isEmpty())
                sb.append(explanations.get(i).getJapaneseDefinition());
            if (!explanations.get(i).getChineseDefinition().isEmpty()) {
                sb.append(explanations.get(i).getChineseDefinition());
                sb.append("\n");
            } else if (!explanations.get(i).getEnglishDefinition().isEmpty()) {
                sb.append(explanations.get(i).getEnglishDefinition());
                sb.append("\n");
            } else {
                sb.append("\n");
            }

            // The Japanese examples set the count. A non-empty Chinese or English example list is
            // read at the same index j, so it must be at least that long.
            for (int j = 0; j < explanations.get(i).getJapaneseExamples().size(); j++) {
                int j_1 = j + 1;
                String snum = j_1 + ") ";

                // Example numbers start at 1, so the third example is prefixed " 3) ".
                String space = " " + snum;

                final String ja = explanations.get(i).getJapaneseExamples().get(j);

                final String ch = explanations.get(i).getChineseExamples().size() > 0 ?
                        explanations.get(i).getChineseExamples().get(j) :
                        "";
                final String en = explanations.get(i).getEnglishExamples().size() > 0 ?
                        explanations.get(i).getEnglishExamples().get(j) :
                        "";
                sb.append(space);
                sb.append(ja);
                // As with definitions, the Chinese gloss wins over the English one. An example
                // with neither gets only a newline.
                if (!ch.isEmpty()) {
                    sb.append("(");
                    sb.append(ch);
                    sb.append(")");
                    sb.append("\n");
                } else if (!en.isEmpty()) {
                    sb.append("(");
                    sb.append(en);
                    sb.append(")");
                    sb.append("\n");
                } else {
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    @Override
    public WordAnalysisHolder onCreateViewHolder(ViewGroup parent, int vType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_word_analysis, parent, false);
        return new WordAnalysisHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WordAnalysisHolder holder, int pos) {
        final WordEntry entry = entries.get(pos);
        holder.source.setText(entry.getDictionary());
        holder.word.setText(entry.getWord());
        holder.explanation.setText(buildDefinitionText(entry.getExplanations()));
    }


    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Keeps the caller's list itself, not a copy, and redraws every card.
     */
    public void setEntries(ArrayList<WordEntry> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    class WordAnalysisHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final TextView source;
        final TextView word;
        final TextView explanation;

        WordAnalysisHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            source = (TextView) itemView.findViewById(R.id.dic_src);
            word = (TextView) itemView.findViewById(R.id.dic_word);
            explanation = (TextView) itemView.findViewById(R.id.explanation);
        }
    }


}
