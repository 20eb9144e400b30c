/*
 * Treats the message as a resource-bundle key: getLocalizedMessage returns Translater's
 * translation when the key exists, otherwise the raw message, or "Unknown exception" when it is
 * null.
 */
package com.quarevia.util;

import java.util.ResourceBundle;

public class ServiceException extends Exception {

  public ServiceException(String message) {
    super(message);
  }

  @Override
  public String getLocalizedMessage() {
    if (this.getMessage() == null) {
      return "Unknown exception";
    } else {
      ResourceBundle res = Translater.getBundle();
      if (res != null && res.containsKey(this.getMessage())) {
        return res.getString(this.getMessage());
      } else {
        return this.getMessage();
      }
    }
  }
}
