/*
 * Adds nothing to HealthConnectRecordReader; the scalar reader inherits all its behaviour.
 */
package com.ralrafen.healthassistant.healthconnect

import androidx.health.connect.client.HealthConnectClient

class HealthConnectScalarReader(client: HealthConnectClient) : HealthConnectRecordReader(client)
