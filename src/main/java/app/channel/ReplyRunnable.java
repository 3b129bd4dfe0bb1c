package app.channel;

import e1.n_2;

public final class ReplyRunnable implements Runnable {
        public final int kind;
        public final n_2 result;
        public final String message;

        public ReplyRunnable(n_2 result, String message, int kind) {
            this.kind = kind;
            this.result = result;
            this.message = message;
        }

	  @Override
	  public final void run() {
		  switch (this.kind) {
			  case 0:
				  n_2 methodResult = this.result;
				  String error = this.message;
				  methodResult.d(error);
				  break;
			  case 1:
				  n_2 methodResult2 = this.result;
				  String error2 = this.message;
				  methodResult2.d(error2);
				  break;
			  default:
				  n_2 methodResult3 = this.result;
				  String error3 = this.message;
				  methodResult3.d(error3);
				  break;
		  }
	  }
}
