/*
 * Builds a PUT request to the dev_uuid path that swaps a device UUID, sending the new and old
 * values without requiring a token.
 */
package com.galsario.fulong.api

import com.galsario.fulong.FulongContext
import com.galsario.fulong.executor.ExecutorRequest

class DevUuidUpdateApi(context: FulongContext) : BaseApi(context) {
    override fun getApiCode(): Int = 26

    override fun getActionName(): String = "dev_uuid"
    override fun getHttpMethod(): ExecutorRequest.HttpMethod = ExecutorRequest.HttpMethod.PUT

    override fun isTokenRequired(): Boolean = false

    init {
        path = "dev_uuid"
    }

    /**
     * Callers pass the new value first, then the old one.
     */
    fun updateUid(newUid: String, oldUid: String) {
        addParam("new_dev_uuid", newUid)
        addParam("old_dev_uuid", oldUid)
    }
}
