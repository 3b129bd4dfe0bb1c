/*
 * Carries a MethodResult and a string so that success can be reported from inside a Runnable, for
 * example one posted to a Handler. Every kind branch makes the same success call with the message,
 * so kind does not change what is sent.
 */
package app.channel;

import bridge.MethodResult;

public final class ReplyRunnable implements Runnable {
        public final int kind;
        public final MethodResult result;
        public final String message;

        /**
         * The kind comes last in the constructor, although it is the first field.
         */
        public ReplyRunnable(MethodResult result, String message, int kind) {
            this.kind = kind;
            this.result = result;
            this.message = message;
        }

	  @Override
	  public final void run() {
		  // All three branches are identical; a null message is passed through to success
		  // unchanged.
		  switch (this.kind) {
			  case 0:
				  MethodResult methodResult = this.result;
				  String message = this.message;
				  methodResult.success(message);
				  break;
			  case 1:
				  MethodResult methodResult2 = this.result;
				  String message2 = this.message;
				  methodResult2.success(message2);
				  break;
			  default:
				  MethodResult methodResult3 = this.result;
				  String message3 = this.message;
				  methodResult3.success(message3);
				  break;
		  }
	  }
}
