/*
 * Creates, deletes, starts, stops and queries the status of Windows services on a remote host,
 * each driven by a request object and failing with WindowsServiceControlException.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.StopServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;

public interface WindowsServiceControl {
    void createService(CreateServiceRequest request) throws WindowsServiceControlException;
    void deleteService(DeleteServiceRequest request) throws WindowsServiceControlException;
    QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request) throws WindowsServiceControlException;
    void startService(StartServiceRequest request) throws WindowsServiceControlException;
    void stopService(StopServiceRequest request) throws WindowsServiceControlException;
    /**
     * Unlike the other methods, this takes the service name and host details directly instead of a
     * request object; the meaning of the per-cycle timeout is left to implementations.
     */
    void waitForServiceStop(String serviceName, HostInfo hostInfo, int perCycleCheckTimeout) throws WindowsServiceControlException;

}
