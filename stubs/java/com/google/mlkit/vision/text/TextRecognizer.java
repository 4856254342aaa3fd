// Stand-in for ML Kit's TextRecognizer: Debian's tesseract (package tesseract-ocr) reads the image;
// its TSV output gives each word with its block, paragraph and line numbers and its box. Each
// tesseract block becomes a TextBlock, each of its lines a Line with the words and their union box.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextRecognizer implements Closeable {
  TextRecognizer() {}

  public Task<Text> process(InputImage image) {
    try {
      Map<String, Map<String, Text.Line>> blocks = new LinkedHashMap<>();
      for (String row : image.runOnPng("tesseract", "stdout", "tsv").split("\n")) {
        // level page block paragraph line word left top width height confidence text
        String[] c = row.split("\t");
        if (c.length < 12 || !c[0].equals("5") || c[11].isBlank()) continue;
        int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
        Rect box = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
        blocks.computeIfAbsent(c[2], k -> new LinkedHashMap<>())
            .computeIfAbsent(c[3] + "/" + c[4], k -> new Text.Line())
            .add(c[11].trim(), box);
      }
      List<Text.TextBlock> textBlocks = new ArrayList<>();
      for (Map<String, Text.Line> lines : blocks.values()) {
        textBlocks.add(new Text.TextBlock(new ArrayList<>(lines.values())));
      }
      return Tasks.forResult(new Text(textBlocks));
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }

  @Override
  public void close() {}
}
