/**
 * Breaks a message at spaces into lines of at most lineLength characters, so that it fits a
 * dialog. A word longer than a line stands on a line of its own.
 */
class StrFormat {

  int lineLength = 60;

  public String formatLine( String message ){
      StringBuffer text = new StringBuffer();
      int lineStart = 0;
      String [] words = message.split( " " );

      for( int i = 0; i < words.length; i++ ){
          if( text.length() > lineStart ){
              if( text.length() - lineStart + 1 + words[i].length() > lineLength ){
                  text.append( "\n" );
                  lineStart = text.length();
              }
              else
                  text.append( " " );
          }
          text.append( words[i] );
      }
      return text.toString();
  }
}
