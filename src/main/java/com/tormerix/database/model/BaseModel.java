package com.tormerix.database.model;

/**
 * A record of the table store: a DAO (BaseDbManagerDao) turns it into a row and back.
 */
public abstract class BaseModel {
}
