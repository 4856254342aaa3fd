// Stand-in for ML Kit's Text: the blocks of recognised text, their lines and boxes.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

/**
 * ML Kit's Text also gives the whole text through getText, and its lines give elements and corner
 * points, which this class does not have.
 */
public class Text {
  private final List<TextBlock> textBlocks;

  Text(List<TextBlock> textBlocks) {
    this.textBlocks = textBlocks;
  }

  public List<TextBlock> getTextBlocks() {
    return textBlocks;
  }

  public static class TextBlock {
    private final List<Line> lines;

    TextBlock(List<Line> lines) {
      this.lines = lines;
    }

    public List<Line> getLines() {
      return lines;
    }
  }

  public static class Line {
    private final StringBuilder text = new StringBuilder();
    private Rect boundingBox;

    void add(String word, Rect box) {
      if (boundingBox == null) {
        boundingBox = box;
      } else {
        text.append(' ');
        boundingBox.union(box);
      }
      text.append(word);
    }

    public String getText() {
      return text.toString();
    }

    public Rect getBoundingBox() {
      return boundingBox;
    }
  }
}
