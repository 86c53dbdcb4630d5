/*
 * Package-private class with no fields or methods.
 */
package com.galviren.comicchat.Model.ChatService;

class ChatAction {
}
