package com.example.materialkeyboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Views for the video background settings. The upload tile sits before the bundled anime tiles
 * and opens the video studio (VoiceInputActivity, "studio_pick_video"), which crops the picked
 * clip into the background video.
 */
public class VideoBgSettingsBuilder {

    public static View createAnimesUploadTile(final Context ctx) {
        LinearLayout tile = new LinearLayout(ctx);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1F2430"));
        bg.setCornerRadius(dp(ctx, 16));
        bg.setStroke(dp(ctx, 1), Color.parseColor("#5A6275"));
        tile.setBackground(bg);

        TextView icon = new TextView(ctx);
        icon.setText("+");
        icon.setTextSize(28f);
        icon.setTextColor(Color.WHITE);
        icon.setGravity(Gravity.CENTER);
        tile.addView(icon);

        TextView label = new TextView(ctx);
        label.setText("Enviar vídeo");
        label.setTextSize(11f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(Color.parseColor("#C9CFDB"));
        label.setGravity(Gravity.CENTER);
        tile.addView(label);

        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent();
                    i.setClassName(ctx, "com.example.materialkeyboard.VoiceInputActivity");
                    i.putExtra("dialog_type", "studio_pick_video");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                } catch (Throwable t) {
                    Toast.makeText(ctx, "Não foi possível abrir o seletor de vídeo", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return tile;
    }

    private static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
