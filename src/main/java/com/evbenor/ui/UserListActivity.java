/*
 * Declares an empty class with no fields or methods.
 */
package com.evbenor.ui;

public class UserListActivity
{
}
