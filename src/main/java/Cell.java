import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;

public class Cell {

  public Cell next;

  /* cell information */
  public short type; // cell type
  public int value; // index into array of contents or double
  public short style; // type of array content
  public String text; // text content
  public short layer; // print position
  public short align; // align label where -1 left and 1 right, 0 center, -2 top and 2 bottom
  public int spacing; // space between labels
  public int width; // width for target images or char array width
  public byte decimals; // number of decimals for double type
  public byte unit; // returns a suffix label
  public Color color; // target color for images
  public int minX, minY, maxX, maxY; // target coordinates for images
  public int offsetX, offsetY; // offset of the cell value on the x and y-axis

  public Cell() {
  }

  public Cell(int type, int value, int style) {
    this.type = (short)type;
    this.value = value;
    this.style = (short)style;
  }

  public void read(DataInputStream dis) throws IOException {
    type = dis.readShort();
    value = dis.readInt();
    style = dis.readShort();
  }

  public void copyTo(Cell cell) {
    cell.type = type;
    cell.value = value;
    cell.style = style;
  }

  public static String readString(DataInputStream dis, int length) throws IOException {
    char[] chrs = new char[length];
    for (int i = 0; i < length; i++) {
      chrs[i] = dis.readChar();
    }
    return new String(chrs);
  }

  /**
   * Formats a number as a string.
   *
   * @param number = Number value to be formatted
   * @param numberType = 1 adds the currency symbol of p, 2 appends a % sign
   * @param useComma = Insert group separators into the number. (e.g. 1,000,000)
   * @param accuracy = Number of decimals as an int
   * @param fixedDecimals = Keep trailing zeros of the decimals
   * @param parentheses = Use parentheses for negative values, such as (10.5) for -10.5
   * @param useArrayStyle = Apply the currency symbol and separators of p
   * @param p = formatting symbols
   * @param unitCell = Selects a unit suffix from p, 0 for none
   */
  public static String formatNumber(double number, byte numberType, boolean useComma, byte accuracy, boolean fixedDecimals, boolean parentheses, boolean useArrayStyle, Painter p, byte unitCell) {
    String s = "";
    int i;
    boolean overflow = false, lessthan = false;

    /* check if less than zero */
    if (number < 0) {
      lessthan = true;
      number = -number;
    }
    // Rounds half up at the requested precision. With accuracy 2 it adds 0.005, so 1.234 becomes
    // 1.239 and prints as 1.23.
    number += 0.5f / Math.pow(10, accuracy);

    /* check for overflow */
    if (number >= 10000000000000.0) {
      overflow = true;
    }

    /* format large numbers in chunks of six digits */
    long CHUNK = 1000000;
    if (!(number >= CHUNK) || overflow) {
      s = formatInteger(number, !overflow);
    } else {
      double n = Math.floor(number / CHUNK);
      String s1 = formatInteger(n, true);
      String s2 = "00000" + formatInteger(number - (n * CHUNK), true);
      int l = s2.length();
      s2 = s2.substring(l - 6, l);
      s = s1 + s2;
    }

    /* insert group separators */
    if (useComma && !overflow) {
      int count, digits, len, remaining;
      String news = "";

      len = s.length();
      if (len > 3) {
        i = 0;
        digits = 3;
        // The first group takes len mod 3 digits, or 3 when that is 0. "1234567" becomes
        // "1,234,567".
        count = len - ((len / digits) * digits);
        if (count == 0) {
          count = digits;
        }
        int curr = i;
        remaining = len - count;
        while (remaining >= digits) {
          news = news.concat(s.substring(curr, curr + count)).concat(",");
          curr += count;
          count = digits;
          remaining -= digits;
        }
        s = news.concat(s.substring(curr, curr + count));
      }
    }

    /* add accuracy to string */
    if (accuracy > 0 && !overflow) {
      String num_accuracy;

      // Only the fraction is kept. Adding 10^accuracy and dropping the first char keeps leading
      // zeros: 0.05 with accuracy 2 gives "105", then "05".
      number -= (long)number;
      if (number < 0) {
        number = -number;
      }
      number *= Math.pow(10, accuracy);
      num_accuracy = formatInteger(number + Math.pow(10, accuracy), true);
      num_accuracy = num_accuracy.substring(1, num_accuracy.length());

      boolean showChar = true;
      if (!fixedDecimals) {
        char c = num_accuracy.charAt(num_accuracy.length() - 1);
        while (c == '0') {
          // When every decimal is zero and trailing zeros are not fixed, the decimal point is
          // dropped as well.
          if (num_accuracy.length() - 1 == 0) {
            showChar = false;
            break;
          }

          num_accuracy = num_accuracy.substring(0, num_accuracy.length() - 1);
          c = num_accuracy.charAt(num_accuracy.length() - 1);
        }
      }
      if (showChar) {
        s = s.concat(".").concat(num_accuracy);
      }
    }

    /* check unit type */
    if (unitCell > 0) {
      // Unit suffixes are single characters in p.unitSuffixes. unitCell / 3 picks the position,
      // so unitCell 3..5 gives the first char.
      s = s.concat(p.unitSuffixes.substring(unitCell / 3 - 1, unitCell / 3)); // unit suffix
    }

    /* style negative numbers with parentheses */
    if (lessthan) {
      s = "-".concat(s);
      if (parentheses) {
        // The sign goes on after any unit suffix, so the parentheses enclose the suffix too.
        s = s.replace('-', '(').concat(")");
      }
    }

    /* percent */
    if (numberType == 2) {
      s = s.concat("%"); // display %
    }

    /* apply styles */
    if (useArrayStyle) {

      /* number style */
      if (numberType == 1) {
        if (p.currencyFirst) {
          s = p.currencySymbol.concat(s); // leading $
        } else {
          s = s.concat(p.currencySymbol); // trailing $
        }
      }

      /* apply symbols */
      s = s.replace('.', '<').replace(',', p.groupSeparator).replace('<', p.decimalPoint);
    }

    return s;
  }

  public static String formatInteger(double value, boolean trim) {
    String s = Double.toString(Math.floor(value));
    if (trim) {
      int i = s.lastIndexOf('.');
      if (i != -1) {
        s = s.substring(0, i);
      }
    }
    return s;
  }

  public static double parseNumber(String number) {
    int i, j;
    char[] tokens;

    /* set dollar, quotes, commas and percent signs used to parse data */
    tokens = new char[4];
    tokens[0] = '\"';
    tokens[1] = ',';
    tokens[2] = '$';
    tokens[3] = '%';

    // Empty strings, slashes, spaces and more than one '.' are rejected. Double.MIN_VALUE is the
    // "not a number" sentinel, a tiny positive value and not a negative one.
    if (number.length() == 0 || number.indexOf('/') != -1 || number.indexOf(' ') != -1 || number.indexOf('.') != number.lastIndexOf('.')) {
      return Double.MIN_VALUE;
    }

    /* remove dollars, quotes, commas and percent signs */
    for (i = 0; i < 4; i++) {
      // Removes every copy of the token, wherever it appears, before parsing.
      do {
        j = number.indexOf(tokens[i]);
        if (j != -1) {
          int l = number.length();
          if (j == 0) {
            number = number.substring(1, l);
          } else {
            if (j == l - 1) {
              number = number.substring(0, l - 1);
            } else {
              number = number.substring(0, j).concat(number.substring(j + 1, l));
            }
          }
        }
      } while (j != -1);
    }

    /* convert string to double */
    try {
      return Double.valueOf(number).doubleValue();

    } catch (NumberFormatException e) {
      return Double.MIN_VALUE;
    }

  }

}
