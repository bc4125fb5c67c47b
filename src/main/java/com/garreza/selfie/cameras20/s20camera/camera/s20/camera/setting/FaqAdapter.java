/*
 * Shows each FAQ question as a row whose answer is shown or hidden by a per-row flag. A tap flips
 * that flag and rebinds only that row. The questions array sets the row count, and a question with
 * no matching answer gets an empty one.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;

/**
 * Questions and answers of the FAQ dialog (arrays faq_questions / faq_answers, same order). A tap
 * on a question shows or hides its answer.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
    private final String[] questions;
    private final String[] answers;
    /**
     * One flag per question, all false at first, so every answer starts hidden; the flags live
     * here, so they survive view recycling.
     */
    private final boolean[] expanded;

    public FaqAdapter(Context context) {
        questions = context.getResources().getStringArray(R.array.faq_questions);
        answers = context.getResources().getStringArray(R.array.faq_answers);
        expanded = new boolean[questions.length];
    }

    @NonNull
    @Override
    public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FaqViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_faq_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {
        holder.question.setText(questions[position]);
        // Guards against arrays of different length: with 10 questions and 9 answers, row 9 shows
        // "".
        holder.answer.setText(position < answers.length ? answers[position] : "");
        // Set on every bind, because a recycled holder would otherwise keep the previous row's
        // visibility.
        holder.answer.setVisibility(expanded[position] ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // Reads the holder's current position rather than the bound one, which may be stale;
            // NO_POSITION means the row is being removed.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                expanded[pos] = !expanded[pos];
                // Rebinding the row applies the new visibility through onBindViewHolder.
                notifyItemChanged(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return questions.length;
    }

    static class FaqViewHolder extends RecyclerView.ViewHolder {
        final TextView question;
        final TextView answer;

        FaqViewHolder(View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.tv_faq_question);
            answer = itemView.findViewById(R.id.tv_faq_answer);
        }
    }
}
