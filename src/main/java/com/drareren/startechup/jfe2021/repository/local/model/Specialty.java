package com.drareren.startechup.jfe2021.repository.local.model;

import io.realm.RealmObject;

/**
 * A specialty.
 */
public class Specialty extends RealmObject {
}
